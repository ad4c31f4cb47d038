#!/usr/bin/env bash
# Unzips the AndroidX AARs that Maven copied into target/aar, puts their classes into target/classes,
# and links their resources with src/main/res through aapt2, writing R and target/res/resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
aars=$target/aar
res=$target/res
gen=$target/generated-sources/r
mkdir -p "$res" "$gen" "$target/classes"
rm -rf "$res"/*.zip "$res"/compiled

packages=()
links=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  case "$aar" in */test/*) continue ;; esac
  (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    name=$(basename "$dir")
    aapt2 compile --dir "$dir/res" -o "$res/$name.zip"
    links+=(-R "$res/$name.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Android 14's framework resources: Debian's framework-res.apk (Android 10) lacks attributes that
# androidx.core's resources name (android:lStar).
framework=$res/framework.apk
(cd "$target/framework" && rm -f "$framework" && jar cfM0 "$framework" AndroidManifest.xml resources.arsc)

aapt2 compile --dir "$base/src/main/res" -o "$res/main.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${links[@]}" -R "$res/main.zip" --non-final-ids --java "$gen" --extra-packages "$extra" \
  -o "$res/resources.ap_"
