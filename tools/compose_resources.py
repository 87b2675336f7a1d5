#!/usr/bin/env python3
"""Generate what Compose's Gradle plugin would generate for our string resources.

Usage: compose_resources.py <src/main/composeResources> <target dir>

Each resource set (a folder with values/strings.xml) becomes
  <target>/generated-resources/compose/composeResources/<pkg>/values/strings.commonMain.cvr
  (one line per key: "string|key|b64" or "plurals|key|one:b64,other:b64", joined by "\n"),
its drawable*/font*/files folders are copied next to it, and
  <target>/generated-sources/compose/<pkg path>/String<N>_commonMain.kt, Plurals0_commonMain.kt
hold the Res.string.<key> / Res.plurals.<key> accessors pointing at each key's line (byte offset, size).
"""
import base64, re, shutil, sys
import xml.etree.ElementTree as ET
from pathlib import Path

# (folder under composeResources, package, number of String<N> files, generate Res object?)
SETS = [
    ("", "app.caltetor.erg.desktop.resources", 4, False),  # Res.kt is hand-written in src/main/java
    ("core", "app.caltetor.core.design.resources", 1, True),
]
CVR = "values/strings.commonMain.cvr"
ESCAPES = {"n": "\n", "t": "\t", "'": "'", '"': '"', "\\": "\\", "@": "@", "?": "?"}


def text(el):
    raw = "".join(el.itertext())
    return re.sub(r"\\(.)", lambda m: ESCAPES.get(m.group(1), m.group(0)), raw)


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def write(path, content):
    """Write only when changed, so unchanged output keeps its timestamp."""
    path.parent.mkdir(parents=True, exist_ok=True)
    data = content.encode("utf-8") if isinstance(content, str) else content
    if not path.exists() or path.read_bytes() != data:
        path.write_bytes(data)


def accessors(pkg, kind, cls, index, entries, collector):
    out = [
        "@file:OptIn(InternalResourceApi::class)", "", f"package {pkg}", "",
        "import org.jetbrains.compose.resources.InternalResourceApi",
        f"import org.jetbrains.compose.resources.{cls}",
        "import org.jetbrains.compose.resources.ResourceItem", "",
        f'private const val MD: String = "composeResources/{pkg}/"', "",
    ]
    for key, offset, size in entries:
        out += [
            f"public val Res.{kind}.{key}: {cls} by lazy {{",
            f'  {cls}("{kind}:{key}", "{key}", setOf(ResourceItem(setOf(), "${{MD}}{CVR}", {offset}, {size})))',
            "}", "",
        ]
    out += ["@InternalResourceApi",
            f"public fun _collectCommonMain{collector}{index}Resources(map: MutableMap<String, {cls}>) {{"]
    out += [f'  map.put("{key}", Res.{kind}.{key})' for key, _, _ in entries]
    return "\n".join(out + ["}", ""])


def generate(src, target, folder, pkg, chunks, make_res):
    root = src / folder
    res_out = target / "generated-resources/compose/composeResources" / pkg
    kt_out = target / "generated-sources/compose" / pkg.replace(".", "/")
    items = []  # (kind, key, cvr line)
    for el in ET.parse(root / "values/strings.xml").getroot():
        key = el.get("name")
        if el.tag == "string":
            items.append(("string", key, f"string|{key}|{b64(text(el))}"))
        elif el.tag == "plurals":
            forms = ",".join(f"{i.get('quantity')}:{b64(text(i))}" for i in el.findall("item"))
            items.append(("plurals", key, f"plurals|{key}|{forms}"))
    items.sort(key=lambda i: (i[0], i[1]))
    offset, placed = 0, {"string": [], "plurals": []}
    for kind, key, line in items:
        size = len(line.encode("utf-8"))
        placed[kind].append((key, offset, size))
        offset += size + 1  # the "\n" separator
    write(res_out / CVR, "\n".join(line for _, _, line in items))

    strings = placed["string"]
    per = -(-len(strings) // chunks) if strings else 0
    for n in range(chunks):
        write(kt_out / f"String{n}_commonMain.kt",
              accessors(pkg, "string", "StringResource", n, strings[n * per:(n + 1) * per], "String"))
    write(kt_out / "Plurals0_commonMain.kt",
          accessors(pkg, "plurals", "PluralStringResource", 0, placed["plurals"], "Plurals"))
    if make_res:
        write(kt_out / "Res.kt",
              f"package {pkg}\n\npublic object Res {{\n  public object string\n\n  public object plurals\n}}\n")

    for d in root.iterdir():  # binary resources are copied as they are
        if d.is_dir() and d.name.split("-")[0] in ("drawable", "font", "files"):
            for f in d.rglob("*"):
                if f.is_file():
                    write(res_out / f.relative_to(root), f.read_bytes())
    return len(strings), len(placed["plurals"])


def main():
    src, target = Path(sys.argv[1]), Path(sys.argv[2])
    for folder, pkg, chunks, make_res in SETS:
        s, p = generate(src, target, folder, pkg, chunks, make_res)
        print(f"compose resources: {pkg}: {s} strings, {p} plurals")


if __name__ == "__main__":
    main()
