#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources), from the project root.

1. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and
   libs/*.jar go into target/classes, so that kotlinc, javac and surefire see them.
2. Compiles src/main/res with the AARs' res/ folders through Debian's aapt (aapt 1): the
   AAR resources are first rewritten into forms aapt 1 reads. Writes target/resources.ap_ and
   non-final R classes (the app package with every symbol, each AAR package with its own).
3. Compiles src/main/proto with protoc.
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
APP_PACKAGE = "com.ralronia.aegis"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# R classes that the sources hold themselves: no second R class is generated for them.
OWN_R = {"com.ralronia.rnbridge", "com.ixritix.mobile"}
# Framework attributes newer than aapt's API 29 framework, put back with their SDK 35 ids.
NEW_FRAMEWORK_ATTRS = {"lStar": 0x01010647}


def unpack_aars():
    stamp = os.path.join(T, "aar", ".unpacked")
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    if os.path.exists(stamp) and open(stamp).read() == "\n".join(aars):
        return
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    for aar in aars:
        out = os.path.join(T, "aar", os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for n in z.namelist():
                        if not re.match(r"META-INF/.*\.(SF|RSA|DSA|EC)$", n):
                            z.extract(n, classes)
    open(stamp, "w").write("\n".join(aars))


def rewrite_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r'(<item type="id" name="[^"]*")>\s*</id>', r"\1/>", text)
    # <dimen>30%</dimen> -> fraction item
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    # a styleable that names a framework attribute with a format: drop the format
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    for attr in NEW_FRAMEWORK_ATTRS:
        text = re.sub(r'\s*<attr name="android:%s"\s*/>' % attr, "", text)
        text = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % attr, "", text)
    return text


def read_macros(res_dir):
    macros = {}
    for f in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
    return macros


def rewrite_res(src, dst):
    macros = read_macros(src)
    for d in os.listdir(src):
        m = re.search(r"-v(\d+)", d)
        if m and int(m.group(1)) >= 30:
            continue
        for f in glob.glob(os.path.join(src, d, "*")):
            target = os.path.join(dst, d, os.path.basename(f))
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copy(f, target)
                continue
            text = open(f, encoding="utf-8").read()
            text = re.sub(r"\s*<macro name=[^>]*>[^<]*</macro>", "", text)
            for name, value in macros.items():
                text = text.replace("@macro/" + name, value)
            if d.startswith("values"):
                text = rewrite_values(text)
            else:
                text = text.replace('"@id/', '"@+id/')
                for attr in NEW_FRAMEWORK_ATTRS:
                    text = re.sub(r'\s+android:%s="[^"]*"' % attr, "", text)
            open(target, "w", encoding="utf-8").write(text)


def manifest_package(path):
    m = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


def parse_r_txt(path):
    """R.txt lines: 'int type name 0x..' or 'int[] styleable name { 0x.., .. }'."""
    entries = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            entries.append((parts[0], parts[1], parts[2], parts[3].strip()))
    return entries


def add_new_framework_attrs(entries, aar_r_txts):
    """Puts framework attributes aapt 1 does not know back into the styleables that name them."""
    wanted = {}
    for path in aar_r_txts:
        for kind, typ, name, value in parse_r_txt(path):
            for attr in NEW_FRAMEWORK_ATTRS:
                if typ == "styleable" and kind == "int" and name.endswith("_android_" + attr):
                    wanted.setdefault(name[: -len("_android_" + attr)], set()).add(attr)
    out = []
    arrays = {}
    for kind, typ, name, value in entries:
        if kind == "int[]" and name in wanted:
            ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", value)]
            old = list(ids)
            ids += [NEW_FRAMEWORK_ATTRS[a] for a in wanted[name]]
            ids.sort()
            arrays[name] = (old, ids)
            value = "{ " + ", ".join("0x%08x" % i for i in ids) + " }"
        out.append((kind, typ, name, value))
    result = []
    for kind, typ, name, value in out:
        style = next((s for s in arrays if kind == "int" and typ == "styleable" and name.startswith(s + "_")), None)
        if style:
            old, ids = arrays[style]
            value = str(ids.index(old[int(value)]))
        result.append((kind, typ, name, value))
    for style, attrs in wanted.items():
        if style in arrays:
            for attr in attrs:
                result.append(("int", "styleable", style + "_android_" + attr,
                               str(arrays[style][1].index(NEW_FRAMEWORK_ATTRS[attr]))))
    return result


def write_r(package, entries, out_dir):
    by_type = {}
    for kind, typ, name, value in entries:
        by_type.setdefault(typ, []).append((kind, name, value))
    lines = ["package %s;" % package, "", "public final class R {"]
    for typ in sorted(by_type):
        lines.append("  public static final class %s {" % typ)
        for kind, name, value in by_type[typ]:
            value = value.replace("{", "new int[] {") if kind == "int[]" else value
            lines.append("    public static %s %s = %s;" % (kind, name, value))
        lines.append("  }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def merged_manifest():
    # the app's manifest merge fills the library manifest's ${applicationId} placeholders
    path = os.path.join(T, "AndroidManifest.xml")
    text = open(os.path.join(ROOT, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    open(path, "w", encoding="utf-8").write(text.replace("${applicationId}", APP_PACKAGE))
    return path


def compile_resources():
    res_root = os.path.join(T, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    args = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
            "-M", merged_manifest(), "-I", FRAMEWORK]
    if os.path.isdir("src/main/res"):
        args += ["-S", "src/main/res"]
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "*"))):
        res = os.path.join(aar, "res")
        manifest = os.path.join(aar, "AndroidManifest.xml")
        package = manifest_package(manifest) if os.path.exists(manifest) else None
        if os.path.isdir(res) and os.listdir(res):
            dst = os.path.join(res_root, os.path.basename(aar))
            rewrite_res(res, dst)
            args += ["-S", dst]
        if package and os.path.exists(os.path.join(aar, "R.txt")) and os.path.getsize(os.path.join(aar, "R.txt")):
            libs.append((package, os.path.join(aar, "R.txt")))
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    tmp = os.path.join(T, "aapt-java")
    os.makedirs(tmp, exist_ok=True)
    args += ["-J", tmp, "--output-text-symbols", T, "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(args, check=True)
    entries = add_new_framework_attrs(parse_r_txt(os.path.join(T, "R.txt")), [p for _, p in libs])
    ids = {(typ, name): (kind, value) for kind, typ, name, value in entries}
    write_r(APP_PACKAGE, entries, gen)
    done = {APP_PACKAGE} | OWN_R
    for package, r_txt in libs:
        own = [(kind, typ, name) for kind, typ, name, _ in parse_r_txt(r_txt)]
        if package in done:
            continue
        done.add(package)
        write_r(package, [(k, t, n, ids[(t, n)][1]) for k, t, n in own if (t, n) in ids], gen)


def compile_protos():
    out = os.path.join(T, "generated-sources", "proto")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    protos = sorted(glob.glob("src/main/proto/*.proto"))
    if protos:
        subprocess.run(["protoc", "-Isrc/main/proto", "--java_out=" + out] + protos, check=True)


def write_test_config():
    d = os.path.join(T, "test-config", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(T, "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src/main/assets"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    unpack_aars()
    compile_resources()
    compile_protos()
    write_test_config()
