#!/bin/bash
# Android resource + class path preparation for a Maven build without the Android SDK.
# usage: prepare.sh TARGET_DIR APP_SRC_MAIN FRAMEWORK_RES_APK ANDROID_ALL_JAR
set -euo pipefail
T=$1; SRC=$2; FW=$3; AALL=$4; TOOLS=$(cd "$(dirname "$0")" && pwd)
# 1. one folder per AAR
rm -rf "$T/aars" "$T/aars-test"; mkdir -p "$T/aars" "$T/aars-test"
for f in "$T"/deps/*.aar; do d="$T/aars/$(basename "${f%.aar}")"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; done
for f in "$T"/test-deps/*.aar; do d="$T/aars-test/$(basename "${f%.aar}")"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; done
# 2. every classes.jar, libs/*.jar and plain jar unpacked into target/classes: the output folder is on javac's and
#    surefire's class path, and Maven (which puts no AAR on a class path and resolves a system-scope jar before any
#    plugin of the build could have made it) needs no dependency entry for them
X="$T/classes"; mkdir -p "$X"
for f in "$T"/deps/*.aar; do d="$T/aars/$(basename "${f%.aar}")"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$X" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'; done; done
for j in "$T"/deps/*.jar; do unzip -qo "$j" -d "$X" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class'; done
rm -f "$X/module-info.class"   # checker-qual 3.43 ships one at its root: javac would then compile target/classes as a named module
# test-only AARs (Robolectric's androidx.test:monitor, work-testing): their classes go into target/test-classes
mkdir -p "$T/test-classes"; for f in "$T"/test-deps/*.aar; do unzip -qo "$T/aars-test/$(basename "${f%.aar}")/classes.jar" -d "$T/test-classes" -x 'META-INF/*'; done
# 3. preprocess library res for aapt v1
python3 "$TOOLS/prepres.py" "$T/aars" "$T/prepres" "$FW" "$AALL"
# 4. aapt: R.java for the app and every library package whose classes read R, plus resources.ap_
GEN="$T/generated-sources/aapt"; rm -rf "$GEN"; mkdir -p "$GEN"
S=""; for d in $(grep -v '^#' "$TOOLS/order.txt") $(ls "$T/prepres/libres" | grep -vxFf <(grep -v '^#' "$TOOLS/order.txt")); do S="$S -S $T/prepres/libres/$d/res"; done
PK=$(python3 - "$T/aars" <<'PY'
import zipfile,re,glob,sys
s=set()
for j in glob.glob(sys.argv[1]+'/*/classes.jar')+glob.glob(sys.argv[1]+'/*/libs/*.jar'):
    z=zipfile.ZipFile(j)
    for n in z.namelist():
        if n.endswith('.class'): s|={m.decode().replace('/','.') for m in re.findall(rb'([A-Za-z0-9_/]+)/R\$[a-z]+', z.read(n))}
s.discard('android'); s |= {'app', 'com.eldetor.wearcastslibrary'}; print(':'.join(sorted(s)))
PY
)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$SRC/AndroidManifest.xml" -S "$SRC/res" $S \
  -I "$T/prepres/android-supplement.apk" -I "$FW" --extra-packages "$PK" -J "$GEN" -F "$T/resources.ap_" 2>&1 \
  | grep -vE "is beyond type entryCount|entry count inconsistent" || true
test -s "$T/resources.ap_"
# strip the javadoc aapt writes into R.java (~80 MB otherwise)
find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e 's@/\*\*.*?\*/@@gs'
# 5. Robolectric binary-resources config
mkdir -p "$T/generated-test-resources/com/android/tools"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$SRC/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$SRC/assets
android_custom_package=com.eldetor.wearcasts
P
echo "prepare.sh: R packages: $PK"
