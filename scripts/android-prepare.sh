#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that Maven copied to
# target/aars (classes onto the class paths, res/ for aapt), links the resources with Debian's
# aapt against framework-res.apk, writes R.java for every package, BuildConfig.java, and the
# test_config.properties through which Robolectric finds the app.
set -euo pipefail
target=$1
root=$2
aars=$target/aars
work=$target/aar
gen=$target/generated-sources/android
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"
stamp=$work/.done
pkgs=pe.ixdetec.core:pe.ixdetec.core.ui
resargs=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$aars/main/$name.aar" ] && continue
    dir=$work/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=.../> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' -e 's#android:lStar#lStar#g'
        find "$dir/res" -name '*.xml' ! -path '*values*' -print0 | xargs -0 -r sed -i -e 's#android:lStar#lStar#g'
      fi
    fi
    if [ -f "$dir/classes.jar" ] && [ ! -e "$dir/.unpacked-$scope" ]; then
      for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$j" ] || continue
        unzip -qo "$j" -d "$out"
      done
      touch "$dir/.unpacked-$scope"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      resargs+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs=$pkgs:$pkg
    fi
  done
done
manifest=$root/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$root/src/main/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$pkgs" >/dev/null
mkdir -p "$gen/pe/ixdetec/passenger"
cat > "$gen/pe/ixdetec/passenger/BuildConfig.java" <<JAVA
package pe.ixdetec.passenger;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "pe.ixdetec.passenger";
  public static final String BUILD_TYPE = "debug";
}
JAVA
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=pe.ixdetec.passenger
PROPS
