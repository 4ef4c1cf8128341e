#!/usr/bin/env bash
# Starts the client plug-in in Equinox with the bundles of launch/config.ini, the console on
# standard input. Settings (environment):
#   WEAVE_PORT   HTTP port, bound to 127.0.0.1 (8080)
#   WEAVE_DATA   instance area; custom icons go in its icons folder (./work/data); the framework's
#                configuration folder is made beside it
#   WEAVE_WATCH  folder FileInstall watches for .cfg files and client bundles (./work/deploy)
#   JAVA_OPTS    extra JVM options, e.g. -Dweave.script.debug=true
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
port=${WEAVE_PORT:-8080}
data=$(mkdir -p "${WEAVE_DATA:-$root/work/data}" && cd "${WEAVE_DATA:-$root/work/data}" && pwd)
watch=$(mkdir -p "${WEAVE_WATCH:-$root/work/deploy}" && cd "${WEAVE_WATCH:-$root/work/deploy}" && pwd)
conf=$(dirname "$data")/configuration
mkdir -p "$conf"

if [ ! -f "$root/target/host/org.eclipse.osgi.jar" ] || [ ! -f "$root/target/com.norbero.html.client.jar" ]; then
  (cd "$root" && mvn -B -q -f stubs/pom.xml install && mvn -B -q -DskipTests package) >&2
fi

sed -e "s#@HOST@#$root/target/host#g" -e "s#@BUNDLE@#$root/target/com.norbero.html.client.jar#g" \
    -e "s#@PORT@#$port#g" -e "s#@WATCH@#$watch#g" "$root/launch/config.ini" > "$conf/config.ini"

exec java ${JAVA_OPTS:-} -Dosgi.instance.area="file:$data/" -jar "$root/target/host/org.eclipse.osgi.jar" \
  -configuration "$conf" -data "$data" -console -consoleLog -clean
