package uml.tech.bigdata.sdkconfig;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 厂商协议SDK的替身（stand-in），只解析本项目的行格式：
 * params0 params1 params2 params3 key:value,key:value,...
 */
public class ProtocolSdk {

    public ProtocolSdk(String configUrl, String cacheCore) {
    }

    /**
     * 解析一行报文，格式不对时返回空map
     */
    public Map<String, String> parseProtocolString(String line) {
        Map<String, String> data = new HashMap<>();
        List<String> fields = StrUtil.split(line, ' ', 5);
        if (fields.size() < 5) {
            return new HashMap<>();
        }
        for (int i = 0; i < 4; i++) {
            data.put("params" + i, fields.get(i));
        }
        for (String pair : StrUtil.split(fields.get(4), ',')) {
            List<String> kv = StrUtil.split(pair, ':', 2);
            if (kv.size() < 2) {
                return new HashMap<>();
            }
            data.put(kv.get(0), kv.get(1));
        }
        return data;
    }
}
