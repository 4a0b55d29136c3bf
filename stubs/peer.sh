#!/bin/sh
# Starts a replacement: stubs/peer.sh tv [PIN [NAME [PORT]]] | stubs/peer.sh cloud PORT [VERSION.json] [PIN=ip:port:name ...]
# Needs a build (target/classes); run it inside the loopback-only namespace (unshare -n).
d=$(cd "$(dirname "$0")/.." && pwd)
[ -f "$d/target/classpath.txt" ] || mvn -q -o -f "$d/pom.xml" dependency:build-classpath -Dmdep.outputFile="$d/target/classpath.txt" >&2
case "$1" in tv) main=TvReplacement ;; cloud) main=CloudReplacement ;; *) echo "usage: $0 tv|cloud [args]" >&2; exit 2 ;; esac
shift
exec java -cp "$d/target/classes:$(cat "$d/target/classpath.txt")" com.calvovex.stubs.$main "$@"
