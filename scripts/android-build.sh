#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs onto the class path, builds the native
# stand-ins (stubs/native), runs aapt for R and the resource package, and writes Robolectric's
# config. Called by exec-maven-plugin with the framework-res.apk path.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fwres="$1"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar" "$t/native"

unpack() { # $1 list file, $2 classes dir, $3 prefix
  local i=0 aar d
  while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    i=$((i + 1)); d="$t/aar/$3$i"; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    echo "$d"
  done < <(tr ':' '\n' < "$1")
}

compile_dirs=$(unpack "$t/aar-compile.txt" "$t/classes" c)
test_only=$(comm -13 <(tr ':' '\n' < "$t/aar-compile.txt" | sort) <(tr ':' '\n' < "$t/aar-test.txt" | sort) | paste -sd: -)
echo "$test_only" > "$t/aar-test-only.txt"
unpack "$t/aar-test-only.txt" "$t/test-classes" t > /dev/null

res_args=(-S "$base/src/main/res"); pkgs=()
for d in $compile_dirs; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$fwres" "${res_args[@]}" "${assets[@]}" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --custom-package com.dd.template.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The committed com.zalvanix.android.R and com.dd.template.android.Manifest stay: aapt's copies are dropped.
rm -rf "$t/generated-sources/r/com/zalvanix" "$t/generated-sources/r/com/dd/template/android/Manifest.java"

{
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$t/resources.ap_"
  echo "android_custom_package=com.dd.template.android"
  [ -d "$base/src/main/assets" ] && echo "android_merged_assets=$base/src/main/assets"
} > "$t/test-classes/com/android/tools/test_config.properties"

# Native stand-ins: one shared library per name that LibraryUtil.loadLibs asks for.
jni="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")/include"
for lib in zlib unzip devIL json sqlite openal webm vpx bullet; do
  gcc -shared -fPIC -o "$t/native/lib$lib.so" "$base/stubs/native/empty.c"
done
gcc -shared -fPIC -Wall -I"$jni" -I"$jni/linux" -o "$t/native/libim360.so" "$base"/stubs/native/im360*.c -lm
