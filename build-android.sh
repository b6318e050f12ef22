#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the support-library AARs onto the class
# path, makes the route database from its SQL, and runs aapt to make app.R and resources.ap_.
set -euo pipefail
framework_res="$1"
target=target
rm -rf "$target/aar-unpacked" "$target/generated-res" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-res/raw" "$target/generated-sources/r"

res_dirs=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# the bundled route database, made from its SQL
sqlite3 "$target/generated-res/raw/route_database.db" < src/main/sql/route_database.sql

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$target/generated-res" "${res_dirs[@]}" \
  -I "$framework_res" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --custom-package app \
  --extra-packages "$extra"

# the stand-in servers' certificate, trusted by the tests (surefire's argLine)
if [ ! -f "$target/standin.jks" ]; then
  keytool -genkeypair -keystore "$target/standin.jks" -storepass changeit -keypass changeit \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
    -ext "SAN=dns:app.transit.example,dns:www.transit.example,dns:updates.example,dns:www.traffic.taichung.gov.tw" \
    >/dev/null 2>&1
fi
