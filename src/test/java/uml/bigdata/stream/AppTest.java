/*
 * Starts an embedded ZooKeeper and Kafka broker under target/servers, creates the topic with two
 * partitions, sends a fixed batch of protocol lines alternating between them, plants an
 * out-of-range offset for partition 0, then runs App.main on a daemon thread with local Spark.
 * Each test polls the tables through HbaseTool until the expected rows appear. Before checking
 * that a row is absent, a test first waits until the group's committed offsets in ZooKeeper equal
 * END, so a missing row means the line was processed rather than still pending. The producer, the
 * sent counter and END are static and shared by every test; a test that sends more lines also
 * moves END.
 */
package uml.bigdata.stream;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.setting.dialect.Props;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import kafka.admin.AdminUtils;
import kafka.common.TopicAndPartition;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;
import org.junit.Test;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * 端到端：本进程内起 ZooKeeper 与 Kafka，跑 App，查它写下的表与 offset
 */
public class AppTest {

    private static final Props PROPS = new Props("application.properties");
    private static final String TOPIC = PROPS.getStr("kafka.topics");
    private static final HbaseTool HBASE = new HbaseTool(null, null, 10, null);
    private static final KafkaOffsetTool OFFSETS = new KafkaOffsetTool(PROPS.getStr("zookeeper"), PROPS.getStr("kafka"), TOPIC, PROPS.getStr("kafka.group.id"));
    /**
     * Per partition, the offset one past the last record sent, which is what a fully caught-up
     * group commits. The 11 startup lines alternate, so partition 0 holds 6 records (END 6) and
     * partition 1 holds 5 (END 5); the reply sent in commandAndReply is the 12th line (sent 11, 11
     * % 2 = 1) and raises partition 1 to 6.
     */
    private static final Map<TopicAndPartition, Long> END = new HashMap<>();
    private static KafkaProducer<String, String> producer;
    private static int sent;

    @BeforeClass
    public static void start() throws Exception {
        // The same directory holds ZooKeeper snapshots, its transaction log and the Kafka logs, so
        // deleting it gives every run an empty topic and no stored offsets.
        File dir = new File("target/servers");
        FileUtil.del(dir);
        ServerCnxnFactory.createFactory(2181, 60).startup(new ZooKeeperServer(dir, dir, 2000));
        Props broker = new Props(new File("stubs/server.properties"));
        // Points log.dirs inside target/servers so the delete above clears the broker's data too.
        broker.setProperty("log.dirs", new File(dir, "kafka").getPath());
        new KafkaServerStartable(new KafkaConfig(broker)).startup();
        // Two partitions with replication factor 1 suit the single broker. ZKStringSerializer
        // stores the topic metadata as plain strings; ZkClient's default Java serialization would
        // write data the broker cannot read.
        AdminUtils.createTopic(new ZkClient(PROPS.getStr("zookeeper"), 30000, 30000, ZKStringSerializer$.MODULE$), TOPIC, 2, 1, new Properties());
        Properties config = new Properties();
        config.put("bootstrap.servers", PROPS.getStr("kafka"));
        config.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        config.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producer = new KafkaProducer<>(config);
        // The CAN1 and CAN2 lines must reach can_ne, and CAN3 must not. GW1 and GW2 must reach
        // gateway#log, and C1 and E1 must not. C1's GATEWAY lines feed command#command. E1 must
        // reach errhex#ne, and E2, which has no ip field, must not. Neither did:DROP line may
        // leave a row anywhere.
        send("SUBMIT 11 0 REALTIME did:DROP",
                "SUBMIT 12 0 REALTIME did:DROP,TIME:20261217121000,junk",
                "SUBMIT 1 0 REALTIME did:CAN1,TIME:20261217120000,3014:20261217115959,2:88",
                "SUBMIT 2 0 HISTORY did:CAN2,TIME:20261217120100",
                "SUBMIT 3 0 GETARG did:CAN3,TIME:20261217120200",
                "REPORT 4 0 TERMIN did:GW1,TIME:20261217120300,1:5",
                "SUBMIT 5 0 PACKET did:GW2,TIME:20261217120400,2:7E01,hex:FF",
                "GATEWAY 6 0 CONTROL did:C1,TIME:20261217120500,hex:AA01",
                "GATEWAY 7 0 UPDATE did:C1,TIME:20261217120600,hex:AA04",
                "ERRDATA 9 0 PACKET did:E1,TIME:20261217120800,errType:3,errhex:0102,ip:127.0.0.1",
                "ERRDATA 10 0 PACKET did:E2,TIME:20261217120900,errType:3,errhex:0103");
        // 超出范围的 offset，App 启动时应改为最早的
        OFFSETS.writeOffset(TOPIC, 0, 1000);
        // SparkConf picks up spark.* system properties, so App runs on two local threads without a
        // cluster.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "AppTest");
        // start() returns at once, and the daemon flag keeps this thread from holding the JVM open
        // after the tests.
        Thread app = new Thread(() -> {
            try {
                App.main(new String[]{"1000", "2", "1"});
            } catch (InterruptedException ignored) {
            }
        });
        app.setDaemon(true);
        app.start();
    }

    @Test
    public void canData() throws Exception {
        // The key's time is the 3014 value (…115959), not TIME, which is stored as a column
        // holding …120000.
        Map<String, String> realtime = await(() -> row("can_ne#can", SecureUtil.md5("CAN1") + "_20261217115959"));
        assertEquals("88", realtime.get("2"));
        assertEquals("20261217120000", realtime.get("TIME"));
        await(() -> row("can_ne#can", SecureUtil.md5("CAN2") + "_20261217120100"));
        // Absence can only be asserted once every sent line is committed as processed.
        awaitProcessed();
        assertNull(row("can_ne#can", SecureUtil.md5("CAN3") + "_20261217120200"));
    }

    @Test
    public void gatewayLog() throws Exception {
        String line = "REPORT 4 0 TERMIN did:GW1,TIME:20261217120300,1:5";
        // Gateway keys are md5(did), then TIME, then the line's second field (4 here).
        Map<String, String> termin = await(() -> row("gateway#log", SecureUtil.md5("GW1") + "_20261217120300_4"));
        assertEquals("5", termin.get("1"));
        assertEquals(line, termin.get("transform"));
        Map<String, String> packet = await(() -> row("gateway#log", SecureUtil.md5("GW2") + "_20261217120400_5"));
        // The PACKET row holds only its key plus hex and field 2; TIME and the header fields are
        // not stored.
        assertEquals(CollUtil.newHashSet("rowKey", "hex", "2"), packet.keySet());
        assertEquals("7E01", packet.get("2"));
        awaitProcessed();
        assertNull(row("gateway#log", SecureUtil.md5("C1") + "_20261217120500_6"));
        assertNull(row("gateway#log", SecureUtil.md5("E1") + "_20261217120800_9"));
    }

    @Test
    public void commandAndReply() throws Exception {
        // Command keys use the did unhashed, and their suffix is not the line's second field (it
        // is 6 and 7 in these lines).
        assertEquals("AA01", await(() -> row("command#command", "C1_20261217120500_1")).get("hex"));
        assertEquals("AA04", await(() -> row("command#command", "C1_20261217120600_4")).get("hex"));
        String reply = "REPORT 8 0 CONTROL did:C1,TIME:20261217120700";
        send(reply);
        // The later REPORT CONTROL line from C1 adds replyCommand to the existing row, and the
        // next assert shows hex survives the update.
        assertEquals(reply, await(() -> row("command#command", "C1_20261217120500_1").get("replyCommand")));
        assertEquals("AA01", row("command#command", "C1_20261217120500_1").get("hex"));
    }

    @Test
    public void errData() throws Exception {
        // Error keys carry no did, only TIME and the second field.
        Map<String, String> err = await(() -> row("errhex#ne", "20261217120800_9"));
        assertEquals("0102", err.get("hex"));
        assertEquals("127.0.0.1", err.get("ip"));
        assertEquals("3", err.get("errType"));
        assertEquals("E1", err.get("did"));
        assertEquals("20261217120800", err.get("TIME"));
        awaitProcessed();
        assertNull(row("errhex#ne", "20261217120900_10"));
    }

    @Test
    public void droppedLines() throws Exception {
        awaitProcessed();
        for (String table : new String[]{"can_ne#can", "gateway#log", "command#command", "errhex#ne"}) {
            // Both kinds of key are checked: plain ones through the row text, and hashed ones
            // through the md5("DROP") prefix.
            assertFalse(HBASE.select("select * from " + table).stream()
                    .anyMatch(row -> row.toString().contains("DROP") || row.get("rowKey").startsWith(SecureUtil.md5("DROP"))));
        }
    }

    @Test
    public void offsetsCommitted() throws Exception {
        // This passes only if partition 0, planted at 1000, was reset and then committed up to
        // END.
        awaitProcessed();
    }

    private static void send(String... lines) throws Exception {
        for (String line : lines) {
            // 轮流发到两个分区，发完即知各分区已有 leader
            RecordMetadata metadata = producer.send(new ProducerRecord<>(TOPIC, sent++ % 2, null, line)).get();
            END.put(new TopicAndPartition(TOPIC, metadata.partition()), metadata.offset() + 1);
        }
    }

    private static Map<String, String> row(String table, String rowKey) {
        // CollUtil.getFirst gives null for an empty result, which makes await keep polling.
        return CollUtil.getFirst(HBASE.select(StrUtil.format("select * from {} where rowKey = '{}'", table, rowKey)));
    }

    /**
     * 等到消费组在 ZooKeeper 里的 offset 追上 topic 末尾，即发出的行都处理完
     */
    private static void awaitProcessed() throws InterruptedException {
        // Map equality needs the same partitions and offsets. A mismatch returns null, so polling
        // continues.
        await(() -> OFFSETS.getCurrentGroupOffset().equals(END) ? true : null);
    }

    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        // 240 tries at 500 ms each gives up after about two minutes.
        for (int i = 0; i < 240; i++) {
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("等待超时");
    }
}
