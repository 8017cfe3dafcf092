#!/usr/bin/env bash
# Build steps Maven has no plugin for: AAR classes onto the class paths, resources linked with aapt
# into the apk Robolectric reads (plus, in target/r, the R classes of the SDK and of the libraries that read their own
# resources), and the native stand-ins of stubs/native built with gcc.
# Usage: tools/android-build.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
cd "$(dirname "$0")/.."

# AAR classes: main ones into target/classes, test ones into target/test-classes
unpack() { # $1: folder of AARs, $2: class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    stamp="$2/.aar-$(basename "$aar")"
    [ "$stamp" -nt "$aar" ] && continue
    unzip -p "$aar" classes.jar > "$target/classes.jar" && unzip -oq "$target/classes.jar" -d "$2"
    rm -f "$target/classes.jar"; touch "$stamp"
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# Resources: the app's own, with WorkManager's, whose R it reads at run time. The manifest goes into
# the apk too (Robolectric takes the app's components from it), less what the framework that aapt
# links against (API 29) lacks: android:dataExtractionRules (API 31) is left out, and the microphone
# service type (API 30) comes in as a reference to the types' number. The application's process is
# named, as Android's package manager does by default (WorkManager runs work only in that process).
res="$target/res"; rm -rf "$res" "$target/r" "$target/sources"; mkdir -p "$res/manifest/res/values" "$target/r"
sed -e 's/<application\b/<application android:process="in.qall.mobile"/' -e 's/ *android:dataExtractionRules="[^"]*"//' \
  -e 's|"phoneCall[|]microphone"|"@integer/fgs_phone_call_microphone"|' src/main/AndroidManifest.xml > "$res/manifest/AndroidManifest.xml"
echo '<resources><integer name="fgs_phone_call_microphone">0x84</integer></resources>' > "$res/manifest/res/values/types.xml"
libs=(-S "$res/manifest/res"); extra=com.jaltalin.linkus.yls.sdk
for aar in "$target"/aars/main/work-runtime-*.aar; do
  mkdir -p "$res/work"; unzip -oq "$aar" 'res/*' -d "$res/work"; libs+=(-S "$res/work/res"); extra+=:androidx.work
done
aapt package -f -m --auto-add-overlay -M "$res/manifest/AndroidManifest.xml" -S src/main/res "${libs[@]}" \
  -I "$framework" -F "$target/app.apk" -J "$target/r" --extra-packages "$extra"
rm "$target/r/in/qall/mobile/R.java"   # the checked-in src/main/java/in/qall/mobile/R.java stays the app's R

# Native stand-ins: each stubs/native/lib<name>.c becomes <target>/native/lib<name>.so
mkdir -p "$target/native"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  so="$target/native/$(basename "${c%.c}").so"
  [ "$so" -nt "$c" ] && continue
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "$c"
done
