#!/usr/bin/env bash
# Installs what is missing, then starts MariaDB, Redis and RocketMQ (name server and broker) on
# 127.0.0.1 and waits until each answers. Running it again leaves running servers alone.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/../.run"
mkdir -p "$run"
run=$(cd "$run" && pwd)

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server redis-server
fi

wait_for() { # name, command
  for _ in $(seq 1 90); do eval "$2" >/dev/null 2>&1 && { echo "$1 is up"; return 0; }; sleep 1; done
  echo "$1 did not start" >&2; return 1
}

if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
fi
wait_for MariaDB "mariadb-admin ping"
mariadb -e "CREATE DATABASE IF NOT EXISTS aup DEFAULT CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS 'aup'@'127.0.0.1' IDENTIFIED BY 'aup';
  CREATE USER IF NOT EXISTS 'aup'@'localhost' IDENTIFIED BY 'aup';
  GRANT ALL ON aup.* TO 'aup'@'127.0.0.1'; GRANT ALL ON aup.* TO 'aup'@'localhost';"

redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$run"
wait_for Redis "redis-cli -h 127.0.0.1 ping | grep -q PONG"

home="$run/rocketmq"
mkdir -p "$home/conf" "$home/store" "$home/logs"
[ -f "$run/rocketmq.cp" ] || mvn -B -q -f "$here/rocketmq/pom.xml" dependency:build-classpath -Dmdep.outputFile="$run/rocketmq.cp"
for f in namesrv broker tools; do echo '<configuration/>' > "$home/conf/logback_$f.xml"; done
cat > "$home/conf/broker.conf" <<CONF
brokerName=broker-a
namesrvAddr=127.0.0.1:9876
brokerIP1=127.0.0.1
listenPort=10911
autoCreateTopicEnable=true
storePathRootDir=$home/store
storePathCommitLog=$home/store/commitlog
CONF
export ROCKETMQ_HOME="$home"
opts="-Xms256m -Xmx512m -Duser.home=$home"
cp=$(cat "$run/rocketmq.cp")
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! port_open 9876; then
  nohup java $opts -cp "$cp" org.apache.rocketmq.namesrv.NamesrvStartup >"$home/logs/namesrv.out" 2>&1 &
fi
wait_for "RocketMQ name server" "port_open 9876"
if ! port_open 10911; then
  nohup java $opts -cp "$cp" org.apache.rocketmq.broker.BrokerStartup -c "$home/conf/broker.conf" >"$home/logs/broker.out" 2>&1 &
fi
wait_for "RocketMQ broker" "port_open 10911"
# The topic exists before anyone subscribes, so consumers find its route at once.
java $opts -cp "$cp" org.apache.rocketmq.tools.command.MQAdminStartup updateTopic \
  -n 127.0.0.1:9876 -b 127.0.0.1:10911 -t ws_node >/dev/null
echo "topic ws_node is ready"
