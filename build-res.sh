#!/usr/bin/env bash
# Unpacks the support AARs that Maven copied to <build dir>/aar, puts their classes in the classes folder (as an app's
# dex holds them), and runs Debian's aapt over the app's and the AARs' resources: R (with the libraries' own R
# classes) and the resource package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()
mkdir -p "$out/classes"
for aar in "$out"/aar/*.aar; do
	dir="${aar%.aar}"
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" '*.class' -d "$out/classes"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
mkdir -p "$out/generated-sources/r" src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.evletix.mixalbum.adellabaru
PROPS
