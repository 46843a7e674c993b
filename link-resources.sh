#!/bin/bash
# Build step (pom.xml, generate-sources): unpacks the AARs that Maven copied to target/aar-main and
# target/aar-test, puts their classes on the class path, and links the app's and the AARs' resources
# with Debian's aapt into R (target/generated-sources/r) and target/app-res.apk for Robolectric.
set -e
cd target
for aar in aar-main/*.aar aar-test/*.aar; do
	dir=${aar%.aar}
	if [[ $aar == aar-test/* ]]; then
		[ -e "aar-main/${aar##*/}" ] && continue
		out=test-classes
	else
		out=classes
	fi
	rm -rf "$dir" && mkdir -p "$dir" "$out" && unzip -q -o "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done

res=() packages=()
for dir in aar-main/*/; do
	[ -d "$dir/res" ] || continue
	# Debian's aapt rejects <id name="…"/> in values XML.
	find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' {} +
	res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
	-J generated-sources/r -F app-res.apk
