/*
 * Checks text for lone UTF-16 surrogates in a first scan. Only when one is found does it copy the
 * text a second time, keeping valid high-low pairs and dropping every unpaired high or low
 * surrogate.
 */
package cn.com.cyvera.bot.agent;

public abstract class AgentTextSanitizer {
    /** Removes unpaired UTF-16 surrogates; returns the input itself when it is already well-formed. */
    public static String sanitizeUtf16(String text) {
        // A null text fails here with NullPointerException.
        text.getClass();
        int length = text.length();
        if (length != 0) {
            boolean wellFormed = true;
            int index = 0;
            // The scan stops at the first fault. A valid pair advances by two, so its low half is
            // never read as a lone low surrogate.
            while (index < text.length()) {
                char ch = text.charAt(index);
                if (Character.isHighSurrogate(ch)) {
                    int next = index + 1;
                    if (next >= text.length() || !Character.isLowSurrogate(text.charAt(next))) {
                        wellFormed = false;
                        break;
                    }
                    index += 2;
                } else if (Character.isLowSurrogate(ch)) {
                    wellFormed = false;
                    break;
                } else {
                    index++;
                }
            }
            if (!wellFormed) {
                // Capacity equal to the input length is enough, because the result is never longer
                // than the input.
                StringBuilder sb = new StringBuilder(length);
                int i2 = 0;
                while (i2 < text.length()) {
                    char ch2 = text.charAt(i2);
                    if (Character.isHighSurrogate(ch2)) {
                        int i3 = i2 + 1;
                        if (i3 < text.length() && Character.isLowSurrogate(text.charAt(i3))) {
                            sb.append(ch2);
                            sb.append(text.charAt(i3));
                            i2 += 2;
                        } else {
                            i2 = i3;
                        }
                    } else {
                        if (!Character.isLowSurrogate(ch2)) {
                            sb.append(ch2);
                        }
                        i2++;
                    }
                }
                return sb.toString();
            }
        }
        return text;
    }
}
