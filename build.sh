#!/usr/bin/env bash
# Installs the Debian tools the pom calls (aapt, the framework resources it links against, unzip), then runs the Maven build.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt  >/dev/null 2>&1 || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update
  apt-get install -y --no-install-recommends "${need[@]}"
fi
exec mvn -B test "$@"
