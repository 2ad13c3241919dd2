// Writes the assets Helper reads into the folder given: sura_index.xml and quran-diyanet/<sura>.xml.
import { mkdirSync, readFileSync, writeFileSync } from "node:fs";
import { createRequire } from "node:module";
import { findPage, getSurahMeta } from "quran-meta/hafs";

const out = process.argv[2];
const require = createRequire(import.meta.url);
const attr = (s) => String(s).replace(/&/g, "&amp;").replace(/"/g, "&quot;").replace(/</g, "&lt;");

mkdirSync(`${out}/quran-diyanet`, { recursive: true });
let index = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<suras>\n";
for (let sura = 1; sura <= 114; sura++) {
  const chapter = JSON.parse(readFileSync(require.resolve(`quran-json/dist/chapters/${sura}.json`), "utf8"));
  index += `<sura id="${sura}" ac="${chapter.verses.length}" l="${chapter.type === "meccan" ? "MK" : "MD"}"`
    + ` so="${getSurahMeta(sura).surahOrder}" nm_en="${attr(chapter.transliteration)}"/>\n`;
  let ayats = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<sura>\n";
  for (const verse of chapter.verses) {
    ayats += `<aya index="${verse.id}" sn="${sura}" pg="${findPage(sura, verse.id)}" text="${attr(verse.text)}"/>\n`;
  }
  writeFileSync(`${out}/quran-diyanet/${sura}.xml`, ayats + "</sura>\n");
}
writeFileSync(`${out}/sura_index.xml`, index + "</suras>\n");
