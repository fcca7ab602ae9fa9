#!/usr/bin/env bash
# Build step run by Maven (generate-sources): AAR classes and resources, R and the resource
# table by Debian's aapt, Robolectric's test config, the native stand-in (stubs/native) and
# the stand-in server's hosts file and keys (stubs/server).
# Usage: build/prepare.sh <build dir> <stub ip>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
B=$1
IP=${2:-127.0.0.1}
mkdir -p "$B/classes" "$B/aar-res" "$B/generated-sources/r" "$B/test-classes/com/android/tools" "$B/native" "$B/stub"

# AARs: classes.jar onto the class path, res/ into a folder of its own, the package for R
packages=com.sq.sdk.zennorio
resdirs=()
for aar in "$B"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$B/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$B/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages="$packages:$pkg"
  fi
done

# test-only AARs (androidx.test): their classes for the tests
for aar in "$B"/aars-test/*.aar; do
  [ -e "$aar" ] && [ ! -e "$B/aars/$(basename "$aar")" ] || continue
  unzip -p "$aar" classes.jar > "$B/test-lib.jar" && unzip -qo "$B/test-lib.jar" -x 'META-INF/*' -d "$B/test-classes"
done
rm -f "$B/test-lib.jar"

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=rendavik.cs.com.rendavik
PROPS

# the native stand-in, under each library name the engine's loaders ask for
if ls "$root"/stubs/native/*.c >/dev/null 2>&1; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" "$root"/stubs/native/*.c -o "$B/native/libstub.so"
  for n in $(cat "$root/stubs/native/libraries"); do cp "$B/native/libstub.so" "$B/native/lib$n.so"; done
fi

# the backends' host names resolve to this machine; one key pair serves their TLS
{ echo "$IP localhost"; for h in $(cat "$root/stubs/server/hosts"); do echo "$IP $h"; done; } > "$B/stub/hosts"
if [ ! -f "$B/stub/server.jks" ] || [ "$root/stubs/server/hosts" -nt "$B/stub/server.jks" ]; then
  rm -f "$B/stub/server.jks" "$B/stub/trust.jks"
  san=$(sed 's/^/DNS:/' "$root/stubs/server/hosts" | paste -sd, -)
  keytool -genkeypair -keystore "$B/stub/server.jks" -storepass changeit -keypass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=DNS:localhost,$san" >/dev/null 2>&1
  keytool -exportcert -keystore "$B/stub/server.jks" -storepass changeit -alias server -file "$B/stub/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$B/stub/trust.jks" -storepass changeit -alias server -file "$B/stub/server.crt" >/dev/null 2>&1
fi
