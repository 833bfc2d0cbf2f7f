#!/usr/bin/env python3
"""Builds the Android side that Maven lacks, run by the pom in generate-sources.

Unpacks the AARs that maven-dependency-plugin copied to target/aars (classes into target/classes,
test-only ones into target/test-classes), adapts their res/ to Debian's aapt (aapt1, API 29
framework), links the app's and the libraries' resources into target/resources.ap_, writes each
library package's R class from aapt's ids, and tells Robolectric where the manifest and resources are.
The app's own R class is the committed src/main/java/com/example/phonesensor/R.java.
"""
import os
import re
import shutil
import subprocess
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = "target"
AARS = os.path.join(T, "aars")
RES = os.path.join(AARS, "res")
FIRST = ["material", "appcompat"]  # with several -S, the first one wins


def unpack_classes(aar_dir, dest):
    jars = [os.path.join(aar_dir, "classes.jar")]
    libs = os.path.join(aar_dir, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")])


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"android:attr/(\w+)", out))


def fix_values(text, known):
    """The rewrites aapt1 needs in a values file of a library built for aapt2."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    # drop every reference to a framework attribute this aapt does not know
    unknown = lambda m: m.group(1) not in known
    text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>', lambda m: "" if unknown(m) else m.group(0), text)
    text = re.sub(r'\s*<item name="android:(\w+)">[^<]*</item>', lambda m: "" if unknown(m) else m.group(0), text)
    return text


def fix_xml(text, known, path, extracted):
    """The rewrites aapt1 needs in a layout, drawable, colour or animator file."""
    text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if m.group(1) not in known else m.group(0), text)
    # inline <aapt:attr> blocks, innermost first, become files of their own
    while True:
        m = re.search(r'<aapt:attr name="([^"]+)">((?:(?!<aapt:attr).)*?)</aapt:attr>', text, re.S)
        if not m:
            break
        body = m.group(2).strip()
        tag = re.match(r"<([\w-]+)", body).group(1)
        folder = {"objectAnimator": "animator", "set": "animator", "pathInterpolator": "interpolator"}.get(tag, "drawable")
        name = "%s_inline_%d" % (os.path.splitext(os.path.basename(path))[0], len(extracted))
        extracted.append((folder, name, body))
        before = text[:m.start()]
        close = before.rfind(">")  # the end of the parent's opening tag
        text = before[:close] + ' %s="@%s/%s"' % (m.group(1), folder, name) + before[close:] + text[m.end():]
    if "xmlns:aapt" in text:
        text = re.sub(r'\s+xmlns:aapt="[^"]*"', "", text)
    return text


def adapt_res(src, dest, known, ids):
    extracted, macros = [], {}
    for folder in os.listdir(src):
        for name in os.listdir(os.path.join(src, folder)) if folder.startswith("values") else []:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(src, folder, name), encoding="utf-8").read()))
    for folder in sorted(os.listdir(src)):
        q = re.search(r"-v(\d+)", folder)
        if q and int(q.group(1)) > 29:
            continue
        for name in sorted(os.listdir(os.path.join(src, folder))):
            path = os.path.join(src, folder, name)
            out = os.path.join(dest, folder, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = fix_values(text, known)
            else:
                text = fix_xml(text, known, path, extracted)
                ids.update(re.findall(r'"@\+?id/(\w+)"', text))
            open(out, "w", encoding="utf-8").write(text)
    for folder, name, body in extracted:
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        if "xmlns:android" not in body.split(">", 1)[0]:
            body = re.sub(r"^<(\w+)", r'<\1 xmlns:android="http://schemas.android.com/apk/res/android"', body, 1)
        open(os.path.join(dest, folder, name + ".xml"), "w", encoding="utf-8").write(body)


def read_symbols(path):
    """R.txt: {(type, name): value} with styleable arrays as lists of ints."""
    symbols = []
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, type_, name, value = parts
        if kind == "int[]":
            value = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
        else:
            value = int(value.strip(), 0)
        symbols.append((kind, type_, name, value))
    return symbols


def write_library_r(package, library, merged, dest):
    """One library package's R class, with the fields its R.txt names and aapt's ids.

    Styleables are rebuilt from the library's own R.txt: framework attributes keep their fixed ids
    (so android:lStar, which aapt's API 29 framework lacks, stays), the library's take aapt's."""
    ids = {(t, n): v for k, t, n, v in merged if k == "int" and t != "styleable"}
    by_type = {}
    arrays = [n for k, t, n, v in library if k == "int[]"]
    children = {n: [] for n in arrays}
    for kind, type_, name, value in library:
        if type_ == "styleable" and kind == "int":
            owner = max((a for a in arrays if name.startswith(a + "_")), key=len, default=None)
            if owner:
                children[owner].append((value, name[len(owner) + 1:]))
        elif kind == "int":
            by_type.setdefault(type_, []).append("public static int %s = 0x%08x;" % (name, ids.get((type_, name), value)))
    originals = {n: v for k, t, n, v in library if k == "int[]"}
    for array in arrays:
        entries = []
        for index, attr in sorted(children[array]):
            if attr.startswith("android_"):
                entries.append((originals[array][index], attr))
            else:
                entries.append((ids.get(("attr", attr), originals[array][index]), attr))
        entries.sort()
        fields = by_type.setdefault("styleable", [])
        fields.append("public static int[] %s = { %s };" % (array, ", ".join("0x%08x" % v for v, _ in entries)))
        for position, (_, attr) in enumerate(entries):
            fields.append("public static int %s_%s = %d;" % (array, attr, position))
    lines = ["package %s;" % package, "", "public final class R {"]
    for type_, fields in by_type.items():
        lines.append("  public static final class %s {" % type_)
        lines += ["    " + f for f in fields]
        lines.append("  }")
    lines.append("}")
    out = os.path.join(dest, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    known = framework_attrs()
    main_aars = sorted(os.listdir(os.path.join(AARS, "main")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(AARS, "test"))) if a not in main_aars]
    shutil.rmtree(RES, ignore_errors=True)
    libraries, res_dirs, ids = [], [], set()
    for folder, aars, classes in (("main", main_aars, "classes"), ("test", test_aars, "test-classes")):
        for aar in aars:
            unpacked = os.path.join(AARS, "x", aar[:-4])
            shutil.rmtree(unpacked, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(AARS, folder, aar)) as z:
                z.extractall(unpacked)
            unpack_classes(unpacked, os.path.join(T, classes))
            manifest = open(os.path.join(unpacked, "AndroidManifest.xml"), encoding="utf-8").read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            r_txt = os.path.join(unpacked, "R.txt")
            if folder == "main" and os.path.isfile(r_txt) and os.path.getsize(r_txt):
                libraries.append((package, read_symbols(r_txt)))
            res = os.path.join(unpacked, "res")
            if folder == "main" and os.path.isdir(res) and os.listdir(res):
                dest = os.path.join(RES, aar[:-4])
                adapt_res(res, dest, known, ids)
                res_dirs.append(dest)
    res_dirs.sort(key=lambda d: next((i for i, f in enumerate(FIRST) if os.path.basename(d).startswith(f + "-")), len(FIRST)))
    generated = os.path.join(RES, "_ids")
    os.makedirs(os.path.join(generated, "values"))
    with open(os.path.join(generated, "values", "ids.xml"), "w") as f:
        f.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    symbols = os.path.join(AARS, "symbols")
    os.makedirs(symbols, exist_ok=True)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-I", FRAMEWORK, "-S", "src/main/res", "-S", generated]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-A", "src/main/assets", "-0", "tflite", "-J", symbols, "--output-text-symbols", symbols,
                "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(command, check=True)
    merged = read_symbols(os.path.join(symbols, "R.txt"))
    generated_r = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(generated_r, ignore_errors=True)
    for package, library in libraries:
        write_library_r(package, library, merged, generated_r)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.abspath(os.path.join(T, "resources.ap_")))
        f.write("android_custom_package=com.example.phonesensor\n")


if __name__ == "__main__":
    main()
