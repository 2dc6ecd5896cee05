#!/bin/bash
# Makes (when missing) the confined network of "device N": network namespace glooN with loopback up and a veth end
# named wlan0, like a phone's Wi-Fi, at 192.168.77.(10+N)/24 with 224.0.0.0/4 (mDNS) routed on it. Every device's
# other veth end sits on one bridge in the namespace gloo-lan, so devices reach each other as phones on one Wi-Fi do.
# There is no default route and no link to the machine's own network: nothing sent from a device can leave it.
# The tests run as device 0; the start (src/test/java/.../Start.java, see README) as device 1, 2, ...
# usage: net.sh N   (needs root)
set -euo pipefail
n=${1:-0}; ns=gloo$n
if ! ip netns list | grep -qw gloo-lan; then
  ip netns add gloo-lan
  ip -n gloo-lan link set lo up
  ip -n gloo-lan link add br0 type bridge
  ip -n gloo-lan link set br0 up
fi
if ! ip netns list | grep -qw "$ns"; then
  ip netns add "$ns"
  ip -n "$ns" link set lo up
  ip link add wlan0 netns "$ns" type veth peer name "dev$n" netns gloo-lan
  ip -n gloo-lan link set "dev$n" master br0 up
  ip -n "$ns" addr add "192.168.77.$((10 + n))/24" dev wlan0
  ip -n "$ns" link set wlan0 up multicast on
  ip -n "$ns" route add 224.0.0.0/4 dev wlan0
fi
