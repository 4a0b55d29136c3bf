#!/usr/bin/env bash
# Builds the app and runs its tests: one online pass fetches what Maven and Robolectric need (the
# launch test only, no sockets), then every test runs offline in a network namespace that has
# only loopback, so no test can reach another address.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=LaunchTest -Dsurefire.failIfNoSpecifiedTests=false dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
exec unshare -n sh -c 'ip link set lo up && mvn -B -o test'
