// Stand-in of the host platform: text checks, handed on to commons-lang3.
package kd.bos.ksql.util;

public class StringUtil extends org.apache.commons.lang3.StringUtils {
}
