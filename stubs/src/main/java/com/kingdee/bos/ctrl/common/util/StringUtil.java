// Stand-in of the host platform: text checks, handed on to commons-lang3.
package com.kingdee.bos.ctrl.common.util;

public class StringUtil extends org.apache.commons.lang3.StringUtils {
}
