#!/usr/bin/env python3
"""Reads an exclusion set (stdin, paths) and prints it grown by the files that use a type, or import a name,
declared only in excluded files (a textual guess of what else will fail)."""
import os,re,sys,collections
root='.'
files=[]
for top in ('src/main/kotlin',):
    for d,_,fs in os.walk(top):
        for f in fs:
            if f.endswith('.kt'): files.append(os.path.join(d,f))
E=set(l.strip() for l in sys.stdin if l.strip())
decl=collections.defaultdict(set); fq=collections.defaultdict(set); text={}; pkg={}
dre=re.compile(r'^(?:(?:public|internal|private|data|sealed|enum|abstract|open|inline|value|annotation|fun|const|lateinit|expect|actual|operator|infix|suspend|tailrec)\s+)*(?:class|object|interface|typealias|fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.<>?, ]+\.)?(\w+)',re.M)
for f in files:
    s=open(f,encoding='utf-8',errors='replace').read(); text[f]=s
    m=re.search(r'^package\s+([\w.]+)',s,re.M); p=m.group(1) if m else ''; pkg[f]=p
    for n in dre.findall(s):
        decl[n].add(f); fq[p+'.'+n].add(f)
while True:
    add=set()
    for f in files:
        if f in E: continue
        s=text[f]
        bad=False
        for imp in re.findall(r'^import\s+([\w.]+)',s,re.M):
            if imp in fq and fq[imp] <= E: bad=True; break
        if not bad:
            body=re.sub(r'^import .*$','',s,flags=re.M)
            for t in set(re.findall(r'\b([A-Z]\w*)\b',body)) | set(re.findall(r'(?<![.\w])([a-z]\w*)\s*[({]',body)):
                ds=decl.get(t)
                if ds and f not in ds and ds <= E and all(pkg[d]==pkg[f] or re.search(r'^import\s+'+re.escape(pkg[d])+r'\.'+t+r'\b',s,re.M) for d in ds):
                    bad=True; break
        if bad: add.add(f)
    if not add: break
    E|=add
for f in sorted(E): print(f)
