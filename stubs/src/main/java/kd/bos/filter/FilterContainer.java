// Stand-in of the host platform: the filter panel control of a list.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
}
