#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to
# BUILD_DIR/aars. For each AAR: unzip it, put classes.jar (+ libs/*.jar) into BUILD_DIR/classes so javac
# and surefire see them, and collect its res/ folder and (if it has resources) its package name.
# Then one aapt (v1) run makes R.java for the app package and every library package, and the resource
# APK BUILD_DIR/resources.ap_ that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
# usage: aar.sh BASEDIR BUILD_DIR
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk   # API 29; aapt cannot read android-all
res=(-S "$base/src/main/res"); pkgs=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$out"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out/classes"; fi
  done
  rm -f "$out/classes/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    # aapt v1 does not know the <id name="x"/> shorthand that newer AARs (lifecycle 2.3+, savedstate 1.1+) use
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's@<id name="([^"]*)" */>@<item type="id" name="\1"/>@g' {} +
  fi
  if [ -s "$dir/R.txt" ]; then   # the library has resources, so its classes read <package>.R
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$base/src/main/assets" -J "$out/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
