package sunyu.toolkit.hbase.util;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.StaticLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HBase工具的替身（stand-in）：不连HBase，表存在本JVM内存里，所有实例共用
 */
public class HbaseTool {

    private static final Pattern SQL = Pattern.compile(
            "select (.+?) from (\\S+)(?: where (.+?))?(?: order by rowKey (asc|desc))?(?: limit (\\d+))?");

    private static final Pattern CONDITION = Pattern.compile("(\\w+) = '([^']*)'");

    /**
     * 表名#列族 -> 按rowKey排序的行
     */
    private static final Map<String, TreeMap<String, Map<String, String>>> TABLES = new HashMap<>();

    public HbaseTool(String zookeeper, String znodeParent, int poolSize, Map<String, String> conf) {
    }

    /**
     * 写入多行，已有的行合并列
     */
    public void put(String tableName, String familyName, Map<String, Map<String, String>> rows) {
        synchronized (TABLES) {
            TreeMap<String, Map<String, String>> table = TABLES.computeIfAbsent(tableName + "#" + familyName, k -> new TreeMap<>());
            rows.forEach((rowKey, columns) -> {
                Map<String, String> row = table.computeIfAbsent(rowKey, k -> new HashMap<>());
                columns.forEach((k, v) -> {
                    if (v != null) {
                        row.put(k, v);
                    }
                });
                StaticLog.info("hbase put {} {} {}", tableName, rowKey, row);
            });
        }
    }

    /**
     * select 列 from 表#列族 [where 条件 and 条件] [order by rowKey asc|desc] [limit n]
     */
    public List<Map<String, String>> select(String sql) {
        Matcher m = SQL.matcher(sql.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("不支持的sql：" + sql);
        }
        Map<String, String> where = new HashMap<>();
        Matcher c = CONDITION.matcher(StrUtil.nullToEmpty(m.group(3)));
        while (c.find()) {
            where.put(c.group(1), c.group(2));
        }
        List<String> columns = StrUtil.splitTrim(m.group(1), ',');
        int limit = m.group(5) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(5));
        String rowKey = where.get("rowKey");
        List<Map<String, String>> result = new ArrayList<>();
        synchronized (TABLES) {
            NavigableMap<String, Map<String, String>> rows = TABLES.getOrDefault(m.group(2), new TreeMap<>());
            // 倒序扫描时从startRowKey往小走到stopRowKey
            if ("desc".equals(m.group(4))) {
                rows = rows.descendingMap();
            }
            if (where.containsKey("startRowKey")) {
                rows = rows.tailMap(where.get("startRowKey"), true);
            }
            if (where.containsKey("stopRowKey")) {
                rows = rows.headMap(where.get("stopRowKey"), false);
            }
            for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
                if (result.size() == limit) {
                    break;
                }
                if (rowKey != null && !(StrUtil.startWith(rowKey, "REG#")
                        ? ReUtil.isMatch(StrUtil.removePrefix(rowKey, "REG#"), row.getKey()) : rowKey.equals(row.getKey()))) {
                    continue;
                }
                Map<String, String> record = new HashMap<>();
                record.put("rowKey", row.getKey());
                row.getValue().forEach((k, v) -> {
                    if (columns.contains("*") || columns.contains(k)) {
                        record.put(k, v);
                    }
                });
                result.add(record);
            }
        }
        return result;
    }
}
