#!/bin/bash
# Starts the program under Robolectric, its Android host here, as "device N" inside that device's confined network
# (src/build/netns/net.sh: namespace glooN, wlan0 at 192.168.77.(10+N), all devices on one bridge).
# usage: src/build/start.sh [N=1] [main|launch|pairing] [seconds=120]
set -euo pipefail
cd "$(dirname "$0")/../.."
n=${1:-1}; window=${2:-main}; seconds=${3:-120}
if [ ! -f target/test-classpath.txt ] || [ ! -d target/test-classes ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt < /dev/null
fi
GLOO_DEVICE=$n exec src/build/netns/bin/java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -Dmaven.repo.local="$HOME/.m2/repository" -Dgloo.window="$window" -Dgloo.seconds="$seconds" -Dgloo.tv="${GLOO_TV:-false}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" org.junit.runner.JUnitCore com.prirotra.gloo.Start
