package sunyu.toolkit.kafka.offset;

import cn.hutool.core.util.StrUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.cluster.Broker;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;

/**
 * Kafka offset工具的替身（stand-in）：消费组的offset存在ZooKeeper的 /consumers/组/offsets/topic/分区
 */
public class KafkaOffsetTool {

    private final String zookeeper;
    private final String brokers;
    private final List<String> topics;
    private final String groupId;
    private ZkClient zkClient;

    public KafkaOffsetTool(String zookeeper, String brokers, String topics, String groupId) {
        this.zookeeper = zookeeper;
        this.brokers = brokers;
        this.topics = StrUtil.splitTrim(topics, ',');
        this.groupId = groupId;
    }

    /**
     * 所有分区的消费组offset，没写过的为0
     */
    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (TopicAndPartition tp : leaders().keySet()) {
            String offset = zk().readData(path(tp.topic(), tp.partition()), true);
            offsets.put(tp, offset == null ? 0L : Long.parseLong(offset));
        }
        return offsets;
    }

    /**
     * 超出leader上最早、最新offset范围的，改为最早的offset
     */
    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        leaders().forEach((tp, leader) -> {
            Long offset = offsets.get(tp);
            if (offset != null && leader != null) {
                long earliest = leaderOffset(leader, tp, kafka.api.OffsetRequest.EarliestTime());
                if (offset < earliest || offset > leaderOffset(leader, tp, kafka.api.OffsetRequest.LatestTime())) {
                    offsets.put(tp, earliest);
                }
            }
        });
    }

    public void writeOffset(String topic, int partition, long offset) {
        String path = path(topic, partition);
        if (!zk().exists(path)) {
            zk().createPersistent(path, true);
        }
        zk().writeData(path, String.valueOf(offset));
    }

    private String path(String topic, int partition) {
        return StrUtil.format("/consumers/{}/offsets/{}/{}", groupId, topic, partition);
    }

    private ZkClient zk() {
        if (zkClient == null) {
            zkClient = new ZkClient(zookeeper, 30000, 30000, ZKStringSerializer$.MODULE$);
        }
        return zkClient;
    }

    /**
     * 从第一个broker取各分区的leader
     */
    private Map<TopicAndPartition, Broker> leaders() {
        List<String> hostPort = StrUtil.split(StrUtil.split(brokers, ',').get(0), ':');
        SimpleConsumer consumer = new SimpleConsumer(hostPort.get(0), Integer.parseInt(hostPort.get(1)), 10000, 64 * 1024, groupId);
        try {
            Map<TopicAndPartition, Broker> leaders = new HashMap<>();
            for (TopicMetadata topic : consumer.send(new TopicMetadataRequest(topics)).topicsMetadata()) {
                for (PartitionMetadata partition : topic.partitionsMetadata()) {
                    leaders.put(new TopicAndPartition(topic.topic(), partition.partitionId()), partition.leader());
                }
            }
            return leaders;
        } finally {
            consumer.close();
        }
    }

    private long leaderOffset(Broker leader, TopicAndPartition tp, long time) {
        SimpleConsumer consumer = new SimpleConsumer(leader.host(), leader.port(), 10000, 64 * 1024, groupId);
        try {
            OffsetRequest request = new OffsetRequest(Collections.singletonMap(tp, new PartitionOffsetRequestInfo(time, 1)),
                    kafka.api.OffsetRequest.CurrentVersion(), groupId);
            return consumer.getOffsetsBefore(request).offsets(tp.topic(), tp.partition())[0];
        } finally {
            consumer.close();
        }
    }
}
