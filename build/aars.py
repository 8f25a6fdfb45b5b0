#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven copied, puts their classes on the
class paths, rewrites what Debian's aapt (aapt1) can't read in their res/, runs aapt to make R.java
and the resource apk, and writes the config through which Robolectric finds the app."""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
work = os.path.join(target, "aar-unpacked")
r_dir = os.path.join(target, "generated-sources", "r")


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+):", out))


def unpack(aar_dir, classes_dir):
    packages, res_dirs = [], []
    if not os.path.isdir(aar_dir):
        return packages, res_dirs
    stamp = os.path.join(classes_dir, ".aars")
    done = open(stamp).read().split() if os.path.exists(stamp) else []
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(work, name[:-4])
        if name not in done:
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(dest)
            jars = [os.path.join(dest, "classes.jar")]
            libs = os.path.join(dest, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if entry.endswith(".class") and not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                                z.extract(entry, classes_dir)
            done.append(name)
        manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
    os.makedirs(classes_dir, exist_ok=True)
    with open(stamp, "w") as f:
        f.write("\n".join(done))
    return packages, res_dirs


def rewrite(res, attrs):
    """Copies res to res-aapt1 with aapt1's limits worked around."""
    out = res + "-aapt1"
    shutil.rmtree(out, ignore_errors=True)
    macros = {}
    for folder in sorted(os.listdir(res)):
        if not folder.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, folder)):
            text = open(os.path.join(res, folder, f), encoding="utf-8").read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
    unknown = lambda a: a not in attrs

    def fix_macro(text):
        for _ in range(5):
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
        return text

    for folder in sorted(os.listdir(res)):
        if re.search(r"-v3\d", folder):
            continue
        src_dir, dst_dir = os.path.join(res, folder), os.path.join(out, folder)
        os.makedirs(dst_dir, exist_ok=True)
        for f in os.listdir(src_dir):
            src, dst = os.path.join(src_dir, f), os.path.join(dst_dir, f)
            if not f.endswith(".xml"):
                shutil.copy(src, dst)
                continue
            text = open(src, encoding="utf-8").read()
            text = fix_macro(text)
            if folder.startswith("values"):
                text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

                def styleable(m):
                    def attr(a):
                        tag = a.group(0)
                        name = re.search(r'name="android:(\w+)"', tag)
                        if not name:
                            return tag
                        fmt = re.search(r'format="([^"]*)"', tag)
                        if unknown(name.group(1)):
                            return '<attr name="android_%s" format="%s"' % (name.group(1), fmt.group(1) if fmt else
                                                                         "reference|color|dimension|float|integer|string|boolean")
                        return '<attr name="android:%s"' % name.group(1)
                    return re.sub(r'<attr\b[^>/]*', attr, m.group(0))
                text = re.sub(r"<declare-styleable.*?</declare-styleable>", styleable, text, flags=re.S)
                text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                              lambda m: "" if unknown(m.group(1)) else m.group(0), text)
            else:
                text = re.sub(r'="@id/', '="@+id/', text)
                text = re.sub(r'\s+android:(\w+)="[^"]*"',
                              lambda m: "" if unknown(m.group(1)) else m.group(0), text)
            with open(dst, "w", encoding="utf-8") as w:
                w.write(text)
    return out


def main():
    attrs = framework_attrs()
    packages, res_dirs = unpack(os.path.join(target, "aars"), os.path.join(target, "classes"))
    unpack(os.path.join(target, "test-aars"), os.path.join(target, "test-classes"))
    res_dirs = [rewrite(r, attrs) for r in res_dirs]
    packages = [p for p in dict.fromkeys(packages) if p != "com.dorrotia.controlapp"]
    os.makedirs(r_dir, exist_ok=True)
    assets = os.path.join(base, "src/main/assets")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages),
            "-J", r_dir, "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(cmd, check=True)
    cfg = os.path.join(target, "test-classes/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=com.dorrotia.controlapp\n")


main()
