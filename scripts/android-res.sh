#!/usr/bin/env bash
# Run by Maven in generate-resources. Maven puts no AAR on a class path, so this unzips each AAR that
# maven-dependency-plugin copied into target/, puts its classes on the class path (test-only AARs on
# the test class path), and runs aapt once over src/main/res and every AAR's res/ to make the R
# sources and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=() pkgs=()
for aar in "$t"/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ ! -e "$t/aars/$name.aar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$t/test-classes"
    continue
  fi
  unzip -q -o "$dir/classes.jar" -d "$t/classes"
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name="x"/> in values files.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
# GoBackend needs the wg-go native library and a VPN device: the stand-in in stubs/ takes its name.
rm -f "$t"/classes/com/wireguard/android/backend/GoBackend*.class
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R classes are the ones compiled for these packages.
rm -f "$t/generated-sources/r/com/ralsara/app/R.java" "$t/generated-sources/r/androidx/fragment/R.java"
