/*
 * Checks at service start that the configured license is valid. doInitialize reads a key, a
 * license code and an optional expiry time from ConfigManager, then builds an expected token with
 * ChecksumUtil. It then compares that token against the configured token text, or against a stored
 * license file when no such text is set. A token may also be accepted when it equals a checksum
 * bound to the handle of a registered WiFi device, if a configuration switch enables this. Each
 * failure path records a message in the inherited status field and logs it.
 */
package org.cyvadex.ios.nav.util;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.io.FileUtil;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;

public class LicenseValidator extends AbstractService {
    /**
     * Shared switch read by doInitialize, matchAnyToken and loadStoredKey; it changes how token
     * lists are matched and what happens after a failed check.
     */
    public static boolean strictMode;
    public static final String[] strings;
    public static final Logger log;
    static {
        // Fills the twenty message and property-name entries in order, each passed through
        // toDecodeChars and then decodeChars, before the logger is created.
        String string= "";int phase = -1; String[] values= new String[20]; int index = 0;
        while (true) {string = decodeChars(toDecodeChars(string));switch (phase) {
            default:values[index] = string;phase = 0;index = 1;string = "";continue;
            case 0:values[index] = string;phase = 1;index = 2;string = "";continue;
            case 1:values[index] = string;phase = 2;index = 3;string = "";continue;
            case 2:values[index] = string;phase = 3;index = 4;string = "";continue;
            case 3:values[index] = string;phase = 4;index = 5;string = "";continue;
            case 4:values[index] = string;phase = 5;index = 6;string = "";continue;
            case 5:values[index] = string;phase = 6;index = 7;string = "";continue;
            case 6:values[index] = string;phase = 7;index = 8;string = "";continue;
            case 7:values[index] = string;phase = 8;index = 9;string = "";continue;
            case 8:values[index] = string;phase = 9;index = 10;string = "";continue;
            case 9:values[index] = string;phase = 10;index = 11;string = "";continue;
            case 10:values[index] = string;phase = 11;index = 12;string = "";continue;
            case 11:values[index] = string;phase = 12;index = 13;string = "";continue;
            case 12:values[index] = string;phase = 13;index = 14;string = "";continue;
            case 13:values[index] = string;phase = 14;index = 15;string = "";continue;
            case 14:values[index] = string;phase = 15;index = 16;string = "";continue;
            case 15:values[index] = string;phase = 16;index = 17;string = "";continue;
            case 16:values[index] = string;phase = 17;index = 18;string = "";continue;
            case 17:values[index] = string;phase = 18;index = 19;string = "";continue;
            case 18:values[index] = string;break;}break;}
        strings = values;
        log = Logger.getLogger(decodeChars(toDecodeChars("")));
    }
    /**
     * Builds the file path from the directory property strings[3] and the file name property
     * strings[1], and returns the file's text decoded with the charset named by strings[5]. It
     * returns an empty result when the name property is absent or the file cannot be read, and
     * never returns null.
     */
    private String loadStoredKey(){
        String key;
        String licenseFilePath = ConfigManager.store.getProperty(LicenseValidator.strings[1]);
        if (licenseFilePath != null){
            String keyFile = ConfigManager.store.getProperty(LicenseValidator.strings[3]) + licenseFilePath;
            byte[] keyContent = FileUtil.readBytes(keyFile);
            if (keyContent != null){
                try{
                    return new String(keyContent, LicenseValidator.strings[5]);
                }catch(UnsupportedEncodingException uee){
                    status = LicenseValidator.strings[2] + licenseFilePath + LicenseValidator.strings[4];
                    log.error(status);
                    // In strict mode a charset failure does not return here; execution continues
                    // to the read-failure message below, which overwrites status.
                    if (!strictMode) return "";
                }
            }
            status = LicenseValidator.strings[2] + licenseFilePath + LicenseValidator.strings[0];
            log.error(status);
            key = "";
        }else key = "";
        return key;
    }

    /**
     * Looks up the first WiFi device registered under strings[19]. Without one, it sets status and
     * returns null, which then never equals a token in matchToken; otherwise the checksum also
     * covers the device handle.
     */
    private String computeToken(String key, String token, long issued){
        WiFiDevice device = (WiFiDevice)DeviceRegistry.findByKey(LicenseValidator.strings[19], 0);
        if (device == null){
            this.status = LicenseValidator.strings[18];
            return null;
        }
        return ChecksumUtil.computeChecksum(key, token, device.getHandle(), issued);
    }

    /**
     * Accepts when issued is zero or negative, meaning no expiry, or when issued is still at or
     * after the current time. For a past value, it stores strings[17] in status, and the
     * comparison with null is false because every entry is an interned non-null string, so the
     * method returns false.
     */
    private boolean isWithinDeadline(long issued){
        return issued <= 0 || issued >= System.currentTimeMillis() || ((this.status = LicenseValidator.strings[17])==null);
    }

    /**
     * Keys must be non-null and at least 10 characters long; for example, a 3-character key fails
     * with strings[15], and a null key fails with strings[14], both logged as errors.
     */
    private boolean isValidKey(String key){
        String message;
        if (key == null) message = LicenseValidator.strings[14];
        else if (key.length() >= 10) return true;
        else message = LicenseValidator.strings[15];
        status = message;
        log.error(status);
        return false;
    }

    /**
     * Tokens are trimmed and blank ones skipped; the method returns true on the first token that
     * matchToken accepts, but only when strictMode is false.
     */
    private boolean matchAnyToken(String output, String expectedToken, String key, String licenseCode, long issued){
        boolean strict = strictMode;
        StringTokenizer tokenizer = new StringTokenizer(output, "");
        if (strict || tokenizer.hasMoreTokens()){
            do {
                String token = tokenizer.nextToken().trim();
                if (!"".equals(token) && matchToken(token, expectedToken, key, licenseCode, issued) && !strict) return true;
            } while (tokenizer.hasMoreTokens());
        }
        return false;
    }

    /**
     * The direct token is tried first; the device-bound checksum is computed only when the
     * strings[16] setting parses as true, and either match still has to pass the expiry check.
     */
    private boolean matchToken(String output, String expectedToken, String key, String licenseCode, long issued){
        if (output.equals(expectedToken)) {
            return isWithinDeadline(issued);
        }
        if (Boolean.valueOf(ConfigManager.store.getOrDefault(LicenseValidator.strings[16], Keys.FALSE_TEXT))){
            String hash = computeToken(key, licenseCode, issued);
            if (output.equals(hash)){
                return isWithinDeadline(issued);
            }
        }
        return false;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, changing the array in place,
     * and returns the interned result.
     */
    public static String decodeChars(char[] chars) {
        int phase;
        for (int idx = 0, len = chars.length; len>idx; idx++) {
            chars[idx] = (char) (chars[idx] ^ ((phase = idx % 5) != 0
                    ? phase != 1
                    ? phase != 2
                    ? phase != 3
                    ? 90
                    : 121
                    : 106
                    : 38
                    : 125));
        }
        return new String(chars).intern();
    }

    /**
     * Only a one-character input is changed, by XOR with 0x5a; longer or empty inputs come back as
     * plain character arrays.
     */
    public static char[] toDecodeChars(String secret) {
        int out;
        char[] ch;
        int len = (ch = secret.toCharArray()).length;
        if (len == 1) {
            out = ch[0];
            out = out ^ 0x5a;
            ch[0] = (char) out;
        }
        return ch;
    }

    @Override
    public final boolean doInitialize(){
        // strictMode is read once, so the increment at the end follows the value it had when
        // initialization began.
        final boolean strict = strictMode;
        String key;
        String outfile = ConfigManager.store.getProperty(LicenseValidator.strings[6]);
        if (this.isValidKey(outfile)) {
            key = outfile;
        } else {
            return false;
        }
        String licenseCode = ConfigManager.store.getProperty(LicenseValidator.strings[13]);
        if (licenseCode == null || "".equals(licenseCode)){
            status = LicenseValidator.strings[11];
            log.error(status);
            return false;
        }
        // strings[10] is used as a regular expression, and every match in the license code is
        // replaced by strings[12] before the checksum is built.
        licenseCode = licenseCode.replaceAll(LicenseValidator.strings[10], LicenseValidator.strings[12]);
        String deadline = ConfigManager.store.getProperty(LicenseValidator.strings[8]);
        // A missing expiry setting means 0, which isWithinDeadline treats as never expiring; a
        // non-numeric value throws NumberFormatException from here.
        long issued = deadline != null ? Long.parseLong(deadline) : 0 ;
        String expectedToken = ChecksumUtil.checksum(key, licenseCode,issued);
        String tokens;
        outfile = ConfigManager.store.getProperty(LicenseValidator.strings[9]);
        // loadStoredKey never returns null, so tokens can be searched safely below.
        if (outfile==null) outfile = this.loadStoredKey();
        tokens = outfile;
        // Text containing the character with code 79 is treated as a list and matched token by
        // token; other text is matched as one token.
        if (tokens.indexOf(79)>-1){
            outfile = tokens;
            if (matchAnyToken(outfile, expectedToken, key, licenseCode, issued)){
                return true;
            }
        }else{
            outfile = tokens;
            if (matchToken(outfile, expectedToken, key, licenseCode, issued)){
                return true;
            }
        }
        // Reached only when no token matched; the failure is logged at fatal level, and in strict
        // mode the shared instance counter of AbstractService is also raised.
        status = LicenseValidator.strings[7];
        log.fatal(status);
        if (strict) AbstractService.instanceCount++;
        return false;
    }
}
