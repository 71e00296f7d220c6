package cn.obrotec.sa.util;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StringUtil {

    /** Dialled in front of an 11-digit mobile number: country code and IP-call prefixes. */
    private static final List<String> PHONE_PREFIXES = Arrays.asList("86", "0086", "17951", "12593", "17911",
            "17909", "10193");

    private static final String SPECIAL_CHARS = "[`~!@#$%^&*()+=|{}':;,\\[\\]<>/?！￥…（）—【】‘；：”“’。，、？]";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** True when s has at least one character that is not white space. */
    public static boolean isNotBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Brings a dialled, typed or address-book number to the form customers are stored with: digits
     * only, without "+86"/"0086" or an IP-call prefix in front of a mobile number, so
     * "+86 138-1234-5678" and "17951 13812345678" both give "13812345678". Null stays null.
     */
    public static String phoneNumber(String raw) {
        if (raw == null) {
            return null;
        }
        String digits = raw.replaceAll("\\D", "");
        int start = digits.length() - 11;
        if (start > 0 && digits.charAt(start) == '1' && PHONE_PREFIXES.contains(digits.substring(0, start))) {
            digits = digits.substring(start);
        }
        return digits;
    }

    /** Removes punctuation (ASCII and full width) and trims; null gives "". */
    public static String stringFilter(String s) {
        if (s == null) {
            return "";
        }
        return s.replaceAll(SPECIAL_CHARS, "").trim();
    }

    /** True when s contains a Chinese character. */
    public static boolean isChineseChar(String s) {
        return s != null && s.matches(".*[\\u4e00-\\u9fa5].*");
    }

    /**
     * One upper-case initial per character: the first letter of a Chinese character's pinyin, a
     * Latin letter itself, "#" for anything else. "张三" gives "ZS", "Tom" gives "TOM".
     */
    public static String getFirstPinYin(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String initial = "#";
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                initial = String.valueOf(c);
            } else if (c >= '\u4e00' && c <= '\u9fa5') {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
                if (pinyin != null && pinyin.length > 0) {
                    initial = pinyin[0].substring(0, 1);
                }
            }
            sb.append(initial.toUpperCase(Locale.ENGLISH));
        }
        return sb.toString();
    }
}
