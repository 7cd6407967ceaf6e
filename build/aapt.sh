#!/bin/bash
# Makes one app's R class and resource package with Debian's aapt, and the file that tells Robolectric
# where they are. Called by pom.xml in generate-sources: aapt.sh BUILD_DIR APP APP_DIR FRAMEWORK_RES M2_REPO
set -e
build=$1 app=$2 dir=$3 framework=$4 repo=$5
mkdir -p "$build/generated-sources/r" "$build/robolectric/$app/com/android/tools" "$build/aar/monitor"
assets=()
[ -d "$dir/assets" ] && assets=(-A "$dir/assets")
aapt package -f -m -J "$build/generated-sources/r" -M "$dir/AndroidManifest.xml" -S "$dir/res" "${assets[@]}" \
    -I "$framework" -F "$build/$app.ap_"
cat > "$build/robolectric/$app/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$build/$app.ap_
android_merged_manifest=$dir/AndroidManifest.xml
android_merged_assets=$dir/assets
PROPS
# Robolectric brings androidx.test:monitor as an AAR, which Maven keeps off the class path
monitor="$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar"
[ -f "$monitor" ] && unzip -o -q "$monitor" classes.jar -d "$build/aar/monitor"
exit 0
