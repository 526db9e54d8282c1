#!/usr/bin/env bash
# 本地替身：在 localhost 启动 ZooKeeper 与 Kafka 并建 topic（start），把标准输入的行发到 topic（send）
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
JAVA="java -Dlog4j.configuration=file:src/main/resources/log4j.properties -cp $(cat target/classpath.txt)"
TOPIC=$(sed -n 's/^kafka.topics=//p' src/main/resources/application.properties)
wait_port() { until (echo > /dev/tcp/localhost/$1) 2>/dev/null; do sleep 1; done; }
case "$1" in
start)
    nohup $JAVA org.apache.zookeeper.server.ZooKeeperServerMain 2181 /tmp/stream-job/zookeeper > target/zookeeper.log 2>&1 &
    wait_port 2181
    nohup $JAVA kafka.Kafka stubs/server.properties > target/kafka.log 2>&1 &
    wait_port 9092
    $JAVA kafka.admin.TopicCommand --zookeeper localhost:2181 --list | grep -qx "$TOPIC" \
        || $JAVA kafka.admin.TopicCommand --zookeeper localhost:2181 --create --topic "$TOPIC" --partitions 2 --replication-factor 1
    ;;
send)
    $JAVA kafka.tools.ConsoleProducer --broker-list localhost:9092 --topic "$TOPIC"
    ;;
*)
    echo "usage: $0 start|send" >&2
    exit 1
    ;;
esac
