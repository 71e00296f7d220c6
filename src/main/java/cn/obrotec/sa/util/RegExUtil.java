package cn.obrotec.sa.util;

import java.util.regex.Pattern;

public class RegExUtil {

    private static final Pattern SIMPLE_PHONE = Pattern.compile("^1\\d{10}$");

    /** An 11-digit mainland mobile number starting with 1, e.g. 13812345678. */
    public static boolean isSimplePhone(String s) {
        return s != null && SIMPLE_PHONE.matcher(s).matches();
    }
}
