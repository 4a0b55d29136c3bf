#!/usr/bin/env bash
# Starts the app as it runs on this machine: MainActivity under Robolectric (its host here), with
# the TV replacement (PIN 4321) and the cloud replacement from stubs/ running, the app's settings
# pointed at them, all in a network namespace that has only loopback. It prints the screen once
# started, then reads the app's commands from standard input (start/com/calvovex/mobile/AppRun.java
# lists them) and prints the screen after each. Lines for the TV remote go to target/run/tv.in:
#   echo "effect chidori" >> target/run/tv.in
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${1:-}" != --inside ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
  exec unshare -n bash "$0" --inside
fi
ip link set lo up
mkdir -p target/run
cp target/test-classpath.txt target/classpath.txt
head -c 150000 /dev/urandom > target/run/calvovex-mobile.apk
head -c 100000 /dev/urandom > target/run/calvovex-tv.apk
cat > target/run/version.json <<'JSON'
{"mobile": {"versionCode": 2, "versionName": "1.1.0", "apkUrl": "calvovex-mobile.apk"},
 "tv": {"versionCode": 2, "versionName": "1.1.0", "apkUrl": "calvovex-tv.apk"}}
JSON
: > target/run/tv.in
stubs/peer.sh cloud 8088 target/run/version.json "4321=127.0.0.1:9455:Living Room TV" 2>&1 | sed -u 's/^/[cloud] /' &
tail -f target/run/tv.in | stubs/peer.sh tv 4321 "Living Room TV" 2>&1 | sed -u 's/^/[TV] /' &
sleep 2
java -Drobolectric.usePreinstrumentedJars=false -Dcalvovex.cloud=http://127.0.0.1:8088 \
  -Dcalvovex.broadcast=127.255.255.255 -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.calvovex.mobile.AppRun || true
sleep 1
pkill -P $$ || true
wait
