#!/usr/bin/env bash
# Starts the real Redis servers that src/main/resources/ipu-cache.xml points at, on 127.0.0.1 only,
# with data in a temp folder and no persistence: a plain server on 6379, one with a password on
# 6380, and a three-node cluster on 7000-7002. A server that already answers on its port is left alone.
set -e
PASSWORD=ipu-secret
if ! command -v redis-server >/dev/null; then
    apt-get update
    apt-get install -y redis-server redis-tools
fi
dir=$(mktemp -d)

answers() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start() {
    local port=$1
    shift
    answers "$port" && return 0
    mkdir -p "$dir/$port"
    redis-server --bind 127.0.0.1 --port "$port" --dir "$dir/$port" --save '' --appendonly no \
        --daemonize yes --logfile "$dir/$port/redis.log" "$@"
    until answers "$port"; do sleep 0.1; done
}

start 6379
start 6380 --requirepass "$PASSWORD"
for port in 7000 7001 7002; do
    start "$port" --cluster-enabled yes
done

if ! redis-cli -p 7000 cluster info | grep -q cluster_state:ok; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 \
        --cluster-replicas 0 --cluster-yes
fi
for port in 7000 7001 7002; do
    until redis-cli -p "$port" cluster info | grep -q cluster_state:ok; do sleep 0.2; done
done
