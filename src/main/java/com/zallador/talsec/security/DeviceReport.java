package com.zallador.talsec.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceReport extends SecurityReport {
    public static final String CONSTANT;
    public final Set<String> enabledServices;

    static {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        CONSTANT = new String(encoded, charset).intern();
    }

    public DeviceReport(AppContext appContext, SettingsHolder settings,
                                     CheckStatusMap statusMap, Set<String> enabledServices,
                                     String label, boolean hasAppId) {

        super(appContext, settings, statusMap, label, hasAppId);
        this.enabledServices = enabledServices;
    }

    public static Set<String> getEnabledAccessibilityPackages(Context context) {

        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        AccessibilityManager manager = (AccessibilityManager)context.getSystemService(new String(encoded, charset)
                .intern());
        if (manager == null) {
            return new HashSet<>();
        }
        List<AccessibilityServiceInfo> enabledAppList =
            manager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);

        if (enabledAppList == null || enabledAppList.isEmpty()) {
            return new HashSet<>();
        }
        Set<String> packages = new HashSet<>(enabledAppList.size());
        for(AccessibilityServiceInfo appInfo : enabledAppList) {
            ResolveInfo resolveInfo = appInfo.getResolveInfo();
            if (resolveInfo == null) {
                continue;
            }
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo == null) {
                continue;
            }
            ApplicationInfo serviceApp = serviceInfo.applicationInfo;
            if (serviceApp == null) {
                continue;
            }
            packages.add(serviceApp.packageName);
        }
        return packages;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject result = super.toJson();
        if (enabledServices != null) {
            JSONArray servicesArray = new JSONArray();
            for(String servicePackage : enabledServices) {
                servicesArray.put(servicePackage);
            }
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            result.put(new String(encoded, charset).intern(), servicesArray);
        }
        return result;
    }

    // Decodes the data array in place with the given key; the key array is modified as well.
    public static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] target = null;
        while (true) {
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = MaskedAdd.compute(0x26cc2060 & ~highBit & shifted, shifted, highBit, (highBit | 0x26cc2060) & shifted);
            int folded = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            state = -365117735;
            int flag = 1;
            switch (~folded + (folded | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int position = (length ^ negIndex) + (length & negIndex) * 2;
                        byte current = keyBytes[position];
                        int targetLength = target.length;
                        int index = 0 - negIndex;
                        int combined = index | targetLength;
                        byte previous = keyBytes[IndexFold.compute(index, 2, combined, targetLength ^ index ^ combined)];
                        keyBytes[position] = (byte) ((byte) ((byte) 2 * (byte) (previous | current)) - (byte) (previous ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        remainder = target.length % 4;
                        long count = remainder;
                        long one = 1;
                        if (((count < one ? -1 : count == one ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int byte3Index = MaskedAdd.compute(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyHigh = (byte) keyBytes[byte3Index];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetMinusOne = offset - 1;
                        int byte2Index = offsetMinusOne - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[byte2Index] & 0xff;
                        int keyBits2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = BitMerge.compute(keyBits2, keyHighBits, 1, -1 - keyBits2 | -1 - keyHighBits);
                        int byte1Index = offsetMinusOne - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[byte1Index] & 0xff;
                        int keyBits1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial2 = keyBits1 - 1 - (~keyPartial | keyBits1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = BitMerge.compute(keyPartial2, keyByte0, 1, -1 - keyPartial2 | -1 - keyByte0);
                        byte dataHigh = (byte) target[byte3Index];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (dataHigh & 0xfeffffff) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[byte2Index] & 0xff;
                        int dataPartial = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHighBits) + dataHighBits;
                        int dataByte1 = target[byte1Index] & 0xff;
                        int dataBits1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial2 = ~((~dataBits1 | 0x3652d953 | dataPartial) - (0x3652d953 & dataBits1 | dataPartial));
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = ~((~dataPartial2 | 0x557285b4 | dataByte0) - (0x557285b4 & dataPartial2 | dataByte0));
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyMixed = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        int result = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                        target[offset] = (byte) result;
                        target[byte1Index] = (byte) (result >>> 8);
                        target[byte2Index] = (byte) (result >>> 16);
                        target[byte3Index] = (byte) (result >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negTail = 0 - target.length % 4;
                        long position = offset;
                        long limit = IndexSum.compute(0, length & 2 | IndexTerm.compute(negTail, -4, 1, length), negTail * 3, 1);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1605440657 : -365117735;
                        if (more != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negTail = 0 - data.length % 4;
                        if ((length ^ ~negTail) + (length | negTail) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int targetLength = target.length;
                        byte dataByte = target[(targetLength | negIndex) * 2 - (targetLength ^ negIndex)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negIndex ^ keyLength) + (keyLength & negIndex) * 2];
                        target[(length ^ index) - (~length & index) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remainder = StepCount.compute(tailIndex, 3, ~tailIndex * 2, 1);
                        long position = tailIndex;
                        long two = 2;
                        if (((position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 1093626513;
                        }
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                default:
                    break;
            }
            state = -365117735;
        }
    }
}
