#!/usr/bin/env bash
# Unzips each AAR's classes into this module's classes, then links the app's resources with the
# AARs' (Debian's aapt) into resources.ap_ and the R sources, and writes the file that tells
# Robolectric where the manifest and resources are.
set -euo pipefail
target=$1 main=$2 framework=$3
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" \
    -I "$framework" -S "$main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath "$main/AndroidManifest.xml")
android_resource_apk=$(realpath "$target/resources.ap_")
android_custom_package=com.brariro.stc
PROPS
