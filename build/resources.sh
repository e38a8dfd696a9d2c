#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in $1 (classes onto the class path, res for aapt),
# runs Debian's aapt to make R and the resource package, and writes the JVM hosts file that
# points the code's host names (stubs/hosts) at the replacement server's address ($3).
set -euo pipefail
aars=$1 target=$2 address=${3:-127.0.0.1}
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar"
res=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    rm -rf "$target/classes/META-INF"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "com.hp.linkreadersdk:com.talbemex.dms:${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
sed "s/^/$address /" stubs/hosts > "$target/hosts"
# the replacement server's self-signed certificate for those host names, and a trust store holding it
if [ ! -f "$target/server.p12" ] || [ stubs/hosts -nt "$target/server.p12" ]; then
  rm -f "$target/server.p12" "$target/truststore.p12" "$target/server.crt"
  san=$(sed 's/^/dns:/' stubs/hosts | paste -sd, -)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=replacement-server \
    -ext "SAN=$san" -keystore "$target/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$target/server.p12" -storepass changeit -file "$target/server.crt"
  keytool -importcert -noprompt -alias server -file "$target/server.crt" -keystore "$target/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
