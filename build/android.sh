#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven itself can't do:
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their
# classes on the class path, makes R with Debian's aapt, tells Robolectric where the manifest
# and the resources are, and makes the key store of the API stand-in (stubs/).
# Usage: build/android.sh <key store path>
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
keystore=$1

unpack() { # unpack <aar> <classes dir>
	local dir=$t/aar/unpacked/$(basename "$1" .aar)
	rm -rf "$dir"; mkdir -p "$dir"
	unzip -q -o "$1" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
	done
	return 0
}

res=(-S src/main/res)
packages=()
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/main/*.aar; do
	unpack "$aar" "$t/classes"
	dir=$t/aar/unpacked/$(basename "$aar" .aar)
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	# Library code reads its own R at run time, so each library with resources gets one.
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
for aar in "$t"/aar/test/*.aar; do
	[ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=org.renralor.android.mixradio
EOF

# The stand-in serves HTTPS for the API's host names with this key; the tests trust it.
if [ ! -f "$keystore" ]; then
	keytool -genkeypair -keystore "$keystore" -storepass stubpass -keypass stubpass \
		-alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
		-ext SAN=dns:api.radio-service.example,dns:api.appmaker.example,dns:www.radiostation.example,dns:localhost
fi
