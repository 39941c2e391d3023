package com.galvovio.navmobile.printer

/**
 * Each converter maps one UTF-16 code unit to one byte by a fixed table and never throws or
 * substitutes a replacement byte. A character with no entry falls through to its `else` branch,
 * and `toByte()` keeps only the low 8 bits of the code, so U+4E2D comes out as 0x2D. Bytes at or
 * above 0x80 are stored signed, so 0xC0 reads back as -64 and 0xA0 as -96.
 */
object PrinterUtils {
    @JvmStatic
    fun convertUtf8ToApex(text: String): ByteArray {
        // The output is sized by UTF-16 length, not by code points, so output index i always
        // matches input index i. A character outside the BMP arrives as a surrogate pair and
        // yields two bytes, one per surrogate: U+1F600 is D83D DE00, giving 0x3D then 0x00. An
        // empty string gives an empty array.
        val byteArray = ByteArray(text.length)
        // Indexing into this array keeps byteArray[i] aligned with charArray[i]. Every slot is
        // written exactly once by the `when` below, because it has an `else`.
        val charArray = text.toCharArray()

        // Each character is mapped on its own, with no look at its neighbours, so no Arabic
        // shaping or right-to-left reordering happens here. Bytes leave in input order. The base
        // letters U+0622..U+064A reuse the byte of one presentation form; U+0627 and U+FE8D both
        // give 'A' (0x41). Initial, medial and final glyphs therefore come out only when the
        // caller passes the U+FE80..U+FEF4 forms.
        for (i in charArray.indices) {
            val ch = charArray[i]

            // Map Arabic letters and presentation forms to the APEX printer code page
            when (ch) {
                '\u0622' -> byteArray[i] = 'E'.code.toByte() // Arabic Letter Alef with Madda Above
                '\u0627' -> byteArray[i] = 'A'.code.toByte() // Arabic Letter Alef
                '\u0628' -> byteArray[i] = 'I'.code.toByte() // Arabic Letter Beh
                '\u0629' -> byteArray[i] = '\u00B2'.code.toByte() // Arabic Letter Teh Marbuta
                '\u062A' -> byteArray[i] = 'J'.code.toByte() // Arabic Letter Teh
                '\u062B' -> byteArray[i] = 'T'.code.toByte() // Arabic Letter Theh
                '\u062C' -> byteArray[i] = '^'.code.toByte() // Arabic Letter Jeem
                '\u062D' -> byteArray[i] = '`'.code.toByte() // Arabic Letter Hah
                '\u062E' -> byteArray[i] = 'd'.code.toByte() // Arabic Letter Khah
                '\u062F' -> byteArray[i] = 'f'.code.toByte() // Arabic Letter Dal
                '\u0630' -> byteArray[i] = 'h'.code.toByte() // Arabic Letter Thal
                '\u0631' -> byteArray[i] = 'j'.code.toByte() // Arabic Letter Reh
                '\u0632' -> byteArray[i] = 'l'.code.toByte() // Arabic Letter Zain
                '\u0633' -> byteArray[i] = 'p'.code.toByte() // Arabic Letter Seen
                '\u0634' -> byteArray[i] = 't'.code.toByte() // Arabic Letter Sheen
                '\u0635' -> byteArray[i] = 'x'.code.toByte() // Arabic Letter Sad
                '\u0636' -> byteArray[i] = '~'.code.toByte() // Arabic Letter Dad
                '\u0637' -> byteArray[i] = 0x83.toByte() // Arabic Letter Tah
                '\u0638' -> byteArray[i] = 0x87.toByte() // Arabic Letter Zah
                '\u0639' -> byteArray[i] = 0x8B.toByte() // Arabic Letter Ain
                '\u063A' -> byteArray[i] = 0x8F.toByte() // Arabic Letter Ghain
                '\u0641' -> byteArray[i] = 0x93.toByte() // Arabic Letter Feh
                '\u0642' -> byteArray[i] = 0x97.toByte() // Arabic Letter Qaf
                '\u0643' -> byteArray[i] = 0x9B.toByte() // Arabic Letter Kaf
                '\u0644' -> byteArray[i] = 0x9F.toByte() // Arabic Letter Lam
                '\u0645' -> byteArray[i] = 0xA1.toByte() // Arabic Letter Meem
                '\u0646' -> byteArray[i] = 0xA7.toByte() // Arabic Letter Noon
                '\u0647' -> byteArray[i] = 0xAB.toByte() // Arabic Letter Heh
                '\u0648' -> byteArray[i] = 0xAD.toByte() // Arabic Letter Waw
                '\u0649' -> byteArray[i] = 0xB5.toByte() // Arabic Letter Alef Maksura
                '\u064A' -> byteArray[i] = 0xB1.toByte() // Arabic Letter Yeh
                '\uFE80' -> byteArray[i] = 0xB6.toByte() // Arabic Letter Hamza (Isolated Form)
                '\uFE81' -> byteArray[i] = 'E'.code.toByte() // Arabic Letter Alef With Madda Above (Isolated Form)
                '\uFE82' -> byteArray[i] = 'F'.code.toByte() // Arabic Letter Alef With Madda Above (Final Form)
                '\uFE83' -> byteArray[i] = 'C'.code.toByte() // Arabic Letter Alef With Hamza Above (Isolated Form)
                '\uFE84' -> byteArray[i] = 'D'.code.toByte() // Arabic Letter Alef With Hamza Above (Final Form)
                '\uFE85' -> byteArray[i] = 0xBC.toByte() // Arabic Letter Waw With Hamza Above (Isolated Form)
                '\uFE86' -> byteArray[i] = 0xBB.toByte() // Arabic Letter Waw With Hamza Above (Final Form)
                '\uFE87' -> byteArray[i] = 'G'.code.toByte() // Arabic Letter Alef With Hamza Below (Isolated Form)
                '\uFE88' -> byteArray[i] = 'H'.code.toByte() // Arabic Letter Alef With Hamza Below (Final Form)
                '\uFE89' -> byteArray[i] = 0xBA.toByte() // Arabic Letter Yeh With Hamza Above (Isolated Form)
                '\uFE8A' -> byteArray[i] = 0xB9.toByte() // Arabic Letter Yeh With Hamza Above (Final Form)
                '\uFE8B' -> byteArray[i] = 0xB7.toByte() // Arabic Letter Yeh With Hamza Above (Initial Form)
                '\uFE8C' -> byteArray[i] = 0xB8.toByte() // Arabic Letter Yeh With Hamza Above (Medial Form)
                '\uFE8D' -> byteArray[i] = 'A'.code.toByte() // Arabic Letter Alef (Isolated Form)
                '\uFE8E' -> byteArray[i] = 'B'.code.toByte() // Arabic Letter Alef (Final Form)
                '\uFE8F' -> byteArray[i] = 'L'.code.toByte() // Arabic Letter Beh (Isolated Form)
                '\uFE90' -> byteArray[i] = 'K'.code.toByte() // Arabic Letter Beh (Final Form)
                '\uFE91' -> byteArray[i] = 'I'.code.toByte() // Arabic Letter Beh (Initial Form)
                '\uFE92' -> byteArray[i] = 'J'.code.toByte() // Arabic Letter Beh (Medial Form)
                '\uFE93' -> byteArray[i] = 0xB2.toByte() // Arabic Letter Teh Marbuta (Isolated Form)
                '\uFE94' -> byteArray[i] = 0xB3.toByte() // Arabic Letter Teh Marbuta (Final Form)
                '\uFE95' -> byteArray[i] = 'P'.code.toByte() // Arabic Letter Teh (Isolated Form)
                '\uFE96' -> byteArray[i] = 'O'.code.toByte() // Arabic Letter Teh (Final Form)
                '\uFE97' -> byteArray[i] = 'M'.code.toByte() // Arabic Letter Teh (Initial Form)
                '\uFE98' -> byteArray[i] = 'N'.code.toByte() // Arabic Letter Teh (Medial Form)
                '\uFE99' -> byteArray[i] = 'T'.code.toByte() // Arabic Letter Theh (Isolated Form)
                '\uFE9A' -> byteArray[i] = 'S'.code.toByte() // Arabic Letter Theh (Final Form)
                '\uFE9B' -> byteArray[i] = 'Q'.code.toByte() // Arabic Letter Theh (Initial Form)
                '\uFE9C' -> byteArray[i] = 'R'.code.toByte() // Arabic Letter Theh (Medial Form)
                '\uFE9D' -> byteArray[i] = 'X'.code.toByte() // Arabic Letter Jeem (Isolated Form)
                '\uFE9E' -> byteArray[i] = 'W'.code.toByte() // Arabic Letter Jeem (Final Form)
                '\uFE9F' -> byteArray[i] = 'U'.code.toByte() // Arabic Letter Jeem (Initial Form)
                '\uFEA0' -> byteArray[i] = 'V'.code.toByte() // Arabic Letter Jeem (Medial Form)
                '\uFEA1' -> byteArray[i] = '`'.code.toByte() // Arabic Letter Hah (Isolated Form)
                '\uFEA2' -> byteArray[i] = '\\'.code.toByte() // Arabic Letter Hah (Final Form)
                '\uFEA3' -> byteArray[i] = 'Z'.code.toByte() // Arabic Letter Hah (Initial Form)
                '\uFEA4' -> byteArray[i] = 'Y'.code.toByte() // Arabic Letter Hah (Medial Form)
                '\uFEA5' -> byteArray[i] = 'd'.code.toByte() // Arabic Letter Khah (Isolated Form)
                '\uFEA6' -> byteArray[i] = 'c'.code.toByte() // Arabic Letter Khah (Final Form)
                '\uFEA7' -> byteArray[i] = 'a'.code.toByte() // Arabic Letter Khah (Initial Form)
                '\uFEA8' -> byteArray[i] = 'b'.code.toByte() // Arabic Letter Khah (Medial Form)
                '\uFEA9' -> byteArray[i] = 'e'.code.toByte() // Arabic Letter Dal (Isolated Form)
                '\uFEAA' -> byteArray[i] = 'f'.code.toByte() // Arabic Letter Dal (Final Form)
                '\uFEAB' -> byteArray[i] = 'g'.code.toByte() // Arabic Letter Thal (Isolated Form)
                '\uFEAC' -> byteArray[i] = 'h'.code.toByte() // Arabic Letter Thal (Final Form)
                '\uFEAD' -> byteArray[i] = 'i'.code.toByte() // Arabic Letter Reh (Isolated Form)
                '\uFEAE' -> byteArray[i] = 'j'.code.toByte() // Arabic Letter Reh (Final Form)
                '\uFEAF' -> byteArray[i] = 'k'.code.toByte() // Arabic Letter Zain (Isolated Form)
                '\uFEB0' -> byteArray[i] = 'l'.code.toByte() // Arabic Letter Zain (Final Form)
                '\uFEB1' -> byteArray[i] = 'p'.code.toByte() // Arabic Letter Seen (Isolated Form)
                '\uFEB2' -> byteArray[i] = 'o'.code.toByte() // Arabic Letter Seen (Final Form)
                '\uFEB3' -> byteArray[i] = 'm'.code.toByte() // Arabic Letter Seen (Initial Form)
                '\uFEB4' -> byteArray[i] = 'n'.code.toByte() // Arabic Letter Seen (Medial Form)
                '\uFEB5' -> byteArray[i] = 't'.code.toByte() // Arabic Letter Sheen (Isolated Form)
                '\uFEB6' -> byteArray[i] = 's'.code.toByte() // Arabic Letter Sheen (Final Form)
                '\uFEB7' -> byteArray[i] = 'q'.code.toByte() // Arabic Letter Sheen (Initial Form)
                '\uFEB8' -> byteArray[i] = 'r'.code.toByte() // Arabic Letter Sheen (Medial Form)
                '\uFEB9' -> byteArray[i] = 'x'.code.toByte() // Arabic Letter Sad (Isolated Form)
                '\uFEBA' -> byteArray[i] = 'w'.code.toByte() // Arabic Letter Sad (Final Form)
                '\uFEBB' -> byteArray[i] = 'u'.code.toByte() // Arabic Letter Sad (Initial Form)
                '\uFEBC' -> byteArray[i] = 'v'.code.toByte() // Arabic Letter Sad (Medial Form)
                '\uFEBD' -> byteArray[i] = '~'.code.toByte() // Arabic Letter Dad (Isolated Form)
                '\uFEBE' -> byteArray[i] = '|'.code.toByte() // Arabic Letter Dad (Final Form)
                '\uFEBF' -> byteArray[i] = 'y'.code.toByte() // Arabic Letter Dad (Initial Form)
                '\uFEC0' -> byteArray[i] = 'z'.code.toByte() // Arabic Letter Dad (Medial Form)
                '\uFEC1' -> byteArray[i] = 0x83.toByte() // Arabic Letter Tah (Isolated Form)
                '\uFEC2' -> byteArray[i] = 0x82.toByte() // Arabic Letter Tah (Final Form)
                '\uFEC3' -> byteArray[i] = 0x80.toByte() // Arabic Letter Tah (Initial Form)
                '\uFEC4' -> byteArray[i] = 0x81.toByte() // Arabic Letter Tah (Medial Form)
                '\uFEC5' -> byteArray[i] = 0x87.toByte() // Arabic Letter Zah (Isolated Form)
                '\uFEC6' -> byteArray[i] = 0x86.toByte() // Arabic Letter Zah (Final Form)
                '\uFEC7' -> byteArray[i] = 0x84.toByte() // Arabic Letter Zah (Initial Form)
                '\uFEC8' -> byteArray[i] = 0x85.toByte() // Arabic Letter Zah (Medial Form)
                '\uFEC9' -> byteArray[i] = 0x8B.toByte() // Arabic Letter Ain (Isolated Form)
                '\uFECA' -> byteArray[i] = 0x8A.toByte() // Arabic Letter Ain (Final Form)
                '\uFECB' -> byteArray[i] = 0x88.toByte() // Arabic Letter Ain (Initial Form)
                '\uFECC' -> byteArray[i] = 0x89.toByte() // Arabic Letter Ain (Medial Form)
                '\uFECD' -> byteArray[i] = 0x8F.toByte() // Arabic Letter Ghain (Isolated Form)
                '\uFECE' -> byteArray[i] = 0x8E.toByte() // Arabic Letter Ghain (Final Form)
                '\uFECF' -> byteArray[i] = 0x8C.toByte() // Arabic Letter Ghain (Initial Form)
                '\uFED0' -> byteArray[i] = 0x8D.toByte() // Arabic Letter Ghain (Medial Form)
                '\uFED1' -> byteArray[i] = 0x93.toByte() // Arabic Letter Feh (Isolated Form)
                '\uFED2' -> byteArray[i] = 0x92.toByte() // Arabic Letter Feh (Final Form)
                '\uFED3' -> byteArray[i] = 0x90.toByte() // Arabic Letter Feh (Initial Form)
                '\uFED4' -> byteArray[i] = 0x91.toByte() // Arabic Letter Feh (Medial Form)
                '\uFED5' -> byteArray[i] = 0x97.toByte() // Arabic Letter Qaf (Isolated Form)
                '\uFED6' -> byteArray[i] = 0x96.toByte() // Arabic Letter Qaf (Final Form)
                '\uFED7' -> byteArray[i] = 0x94.toByte() // Arabic Letter Qaf (Initial Form)
                '\uFED8' -> byteArray[i] = 0x95.toByte() // Arabic Letter Qaf (Medial Form)
                '\uFED9' -> byteArray[i] = 0x9B.toByte() // Arabic Letter Kaf (Isolated Form)
                '\uFEDA' -> byteArray[i] = 0x9A.toByte() // Arabic Letter Kaf (Final Form)
                '\uFEDB' -> byteArray[i] = 0x98.toByte() // Arabic Letter Kaf (Initial Form)
                '\uFEDC' -> byteArray[i] = 0x99.toByte() // Arabic Letter Kaf (Medial Form)
                '\uFEDD' -> byteArray[i] = 0x9F.toByte() // Arabic Letter Lam (Isolated Form)
                '\uFEDE' -> byteArray[i] = 0x9E.toByte() // Arabic Letter Lam (Final Form)
                '\uFEDF' -> byteArray[i] = 0x9C.toByte() // Arabic Letter Lam (Initial Form)
                '\uFEE0' -> byteArray[i] = 0x9D.toByte() // Arabic Letter Lam (Medial Form)
                '\uFEE1' -> byteArray[i] = 0xA3.toByte() // Arabic Letter Meem (Isolated Form)
                '\uFEE2' -> byteArray[i] = 0xA2.toByte() // Arabic Letter Meem (Final Form)
                '\uFEE3' -> byteArray[i] = 0xA1.toByte() // Arabic Letter Meem (Initial Form)
                '\uFEE4' -> byteArray[i] = 0xCB.toByte() // Arabic Letter Meem (Medial Form)
                '\uFEE5' -> byteArray[i] = 0xA7.toByte() // Arabic Letter Noon (Isolated Form)
                '\uFEE6' -> byteArray[i] = 0xA6.toByte() // Arabic Letter Noon (Final Form)
                '\uFEE7' -> byteArray[i] = 0xA4.toByte() // Arabic Letter Noon (Initial Form)
                '\uFEE8' -> byteArray[i] = 0xA5.toByte() // Arabic Letter Noon (Medial Form)
                '\uFEE9' -> byteArray[i] = 0xAB.toByte() // Arabic Letter Heh (Isolated Form)
                '\uFEEA' -> byteArray[i] = 0xAA.toByte() // Arabic Letter Heh (Final Form)
                '\uFEEB' -> byteArray[i] = 0xA9.toByte() // Arabic Letter Heh (Initial Form)
                '\uFEEC' -> byteArray[i] = 0xA8.toByte() // Arabic Letter Heh (Medial Form)
                '\uFEED' -> byteArray[i] = 0xAD.toByte() // Arabic Letter Waw (Isolated Form)
                '\uFEEE' -> byteArray[i] = 0xAC.toByte() // Arabic Letter Waw (Final Form)
                '\uFEEF' -> byteArray[i] = 0xB5.toByte() // Arabic Letter Alef Maksura (Isolated Form)
                '\uFEF0' -> byteArray[i] = 0xB4.toByte() // Arabic Letter Alef Maksura (Final Form)
                '\uFEF1' -> byteArray[i] = 0xB1.toByte() // Arabic Letter Yeh (Isolated Form)
                '\uFEF2' -> byteArray[i] = 0xB0.toByte() // Arabic Letter Yeh (Final Form)
                '\uFEF3' -> byteArray[i] = 0xAF.toByte() // Arabic Letter Yeh (Initial Form)
                '\uFEF4' -> byteArray[i] = 0xAE.toByte() // Arabic Letter Yeh (Medial Form)
                else -> byteArray[i] = charArray[i].code.toByte() // Convert to byte
            }
        }

        // The returned array always has length text.length and is freshly allocated on every call.
        return byteArray
    }

    /**
     * CP1251 converter. Explicit branches cover the no-break space, the Cyrillic letters outside
     * U+0410..U+044F, and the typographic punctuation in the 0x80..0xBF rows. Any other character
     * below U+0410 keeps its low byte, so U+00E9 gives 0xE9.
     */
    @JvmStatic
    fun convertUtf8ToCp1251(text: String): ByteArray {
        // One byte per UTF-16 code unit, as in the other converters. A surrogate pair yields two
        // bytes and an empty string yields an empty array.
        val byteArray = ByteArray(text.length)
        val charArray = text.toCharArray()

        for (i in charArray.indices) {
            // This function compares against the Int code rather than the Char, so the branches
            // below can use plain decimal or hex numbers and a range test.
            val ch = charArray[i].code

            // Map Cyrillic/Special symbols to Windows CP1251 Code Page chart
            when {
                // Branches are tested top to bottom and the first match wins. The final `ch >=
                // 1040` also matches ё (1105), Ґ (1168), ґ (1169) and every U+20xx/U+21xx entry
                // here, so any new special case must sit above that line or it is never reached.
                ch == 160 -> byteArray[i] = 0xA0.toByte() // 0x00A0 -> 0xA0 (nbsp)
                // The decimal codes in this block equal the hex in each trailing comment: 1025 is
                // 0x0401 and 1105 is 0x0451.
                ch == 1025 -> byteArray[i] = 0xA8.toByte() // 0x0401 -> 0xA8 (CYRILLIC CAPITAL LETTER IO)
                ch == 1105 -> byteArray[i] = 0xB8.toByte() // 0x0451 -> 0xB8 (CYRILLIC SMALL LETTER IO)
                ch == 1028 -> byteArray[i] = 0xAA.toByte() // 0x0404 -> 0xAA (CYRILLIC CAPITAL LETTER UKRAINIAN IE)
                ch == 1108 -> byteArray[i] = 0xBA.toByte() // 0x0454 -> 0xBA (CYRILLIC SMALL LETTER UKRAINIAN IE)
                ch == 1031 -> byteArray[i] = 0xAF.toByte() // 0x0407 -> 0xAF (CYRILLIC CAPITAL LETTER YI)
                ch == 1111 -> byteArray[i] = 0xBF.toByte() // 0x0457 -> 0xBF (CYRILLIC SMALL LETTER YI)
                ch == 1038 -> byteArray[i] = 0xA1.toByte() // 0x040E -> 0xA1 (CYRILLIC CAPITAL LETTER SHORT U)
                ch == 1118 -> byteArray[i] = 0xA2.toByte() // 0x045E -> 0xA2 (CYRILLIC SMALL LETTER SHORT U)
                ch == 1107 -> byteArray[i] = 0x83.toByte() // 0x0453 -> 0x83 (CYRILLIC SMALL LETTER GJE)
                ch == 1027 -> byteArray[i] = 0x81.toByte() // 0x0403 -> 0x81 (CYRILLIC CAPITAL LETTER GJE)
                ch == 1110 -> byteArray[i] = 0xB3.toByte() // 0x0456 -> 0xB3 (CYRILLIC SMALL LETTER BYELORUSSIAN-UKRAINIAN I)
                ch == 1169 -> byteArray[i] = 0xB4.toByte() // 0x0491 -> 0xB4 (CYRILLIC SMALL LETTER GHE (WITH UPTURN))
                ch == 1113 -> byteArray[i] = 0x9A.toByte() // 0x0459 -> 0x9A (CYRILLIC SMALL LETTER LJE)
                ch == 1114 -> byteArray[i] = 0x9C.toByte() // 0x045A -> 0x9C (CYRILLIC SMALL LETTER NJE)
                ch == 1115 -> byteArray[i] = 0x9E.toByte() // 0x045B -> 0x9E (CYRILLIC SMALL LETTER TSHE)
                ch == 1116 -> byteArray[i] = 0x9D.toByte() // 0x045C -> 0x9D (CYRILLIC SMALL LETTER KJE)
                ch == 1039 -> byteArray[i] = 0x8F.toByte() // 0x040F -> 0x8F (CYRILLIC CAPITAL LETTER DZHE)
                ch == 1119 -> byteArray[i] = 0x9F.toByte() // 0x045F -> 0x9F (CYRILLIC SMALL LETTER DZHE)
                ch == 1106 -> byteArray[i] = 0x90.toByte() // 0x0452 -> 0x90 (CYRILLIC SMALL LETTER DJE)
                ch == 1109 -> byteArray[i] = 0xBE.toByte() // 0x0455 -> 0xBE (CYRILLIC SMALL LETTER DZE)
                ch == 1112 -> byteArray[i] = 0xBC.toByte() // 0x0458 -> 0xBC (CYRILLIC SMALL LETTER JE)
                ch == 1030 -> byteArray[i] = 0xB2.toByte() // 0x0406 -> 0xB2 (CYRILLIC CAPITAL LETTER BYELORUSSIAN-UKRAINIAN I)
                ch == 1168 -> byteArray[i] = 0xA5.toByte() // 0x0490 -> 0xA5 (CYRILLIC CAPITAL LETTER GHE (WITH UPTURN))
                ch == 1032 -> byteArray[i] = 0xA3.toByte() // 0x0408 -> 0xA3 (CYRILLIC CAPITAL LETTER JE)
                ch == 1029 -> byteArray[i] = 0xBD.toByte() // 0x0405 -> 0xBD (CYRILLIC CAPITAL LETTER DZE)
                ch == 1033 -> byteArray[i] = 0x8A.toByte() // 0x0409 -> 0x8A (CYRILLIC CAPITAL LETTER LJE)
                ch == 1034 -> byteArray[i] = 0x8C.toByte() // 0x040A -> 0x8C (CYRILLIC CAPITAL LETTER NJE)
                ch == 1035 -> byteArray[i] = 0x8E.toByte() // 0x040B -> 0x8E (CYRILLIC CAPITAL LETTER TSHE)
                ch == 1036 -> byteArray[i] = 0x8D.toByte() // 0x040C -> 0x8D (CYRILLIC CAPITAL LETTER KJE)
                // From here the codes switch to hex literals; the first-match ordering rule above
                // still applies.
                ch == 0x402 -> byteArray[i] = 0x80.toByte() // 0x402 -> 0x80 (Ђ)
                ch == 0x201A -> byteArray[i] = 0x82.toByte() // 0x201A -> 0x82 (‚)
                ch == 0x201E -> byteArray[i] = 0x84.toByte() // 0x201E -> 0x84 („)
                ch == 0x2026 -> byteArray[i] = 0x85.toByte() // 0x2026 -> 0x85 (…)
                ch == 0x2020 -> byteArray[i] = 0x86.toByte() // 0x2020 -> 0x86 (†)
                ch == 0x2021 -> byteArray[i] = 0x87.toByte() // 0x2021 -> 0x87 (‡)
                ch == 0x20AC -> byteArray[i] = 0x88.toByte() // 0x20AC -> 0x88 (€)
                ch == 0x2030 -> byteArray[i] = 0x89.toByte() // 0x2030 -> 0x89 (‰)
                ch == 0x2039 -> byteArray[i] = 0x8B.toByte() // 0x2039 -> 0x8B (‹)
                ch == 0x2018 -> byteArray[i] = 0x91.toByte() // 0x2018 -> 0x91 (‘)
                ch == 0x2019 -> byteArray[i] = 0x92.toByte() // 0x2019 -> 0x92 (’)
                ch == 0x201C -> byteArray[i] = 0x93.toByte() // 0x201C -> 0x93 (“)
                ch == 0x201D -> byteArray[i] = 0x94.toByte() // 0x201D -> 0x94 (”)
                ch == 0x2022 -> byteArray[i] = 0x95.toByte() // 0x2022 -> 0x95 (•)
                ch == 0x203A -> byteArray[i] = 0x9B.toByte() // 0x203A -> 0x9B (›)
                ch == 0x2013 -> byteArray[i] = 0x96.toByte() // 0x2013 -> 0x96 (–)
                ch == 0x2014 -> byteArray[i] = 0x97.toByte() // 0x2014 -> 0x97 (—)
                ch == 0x2116 -> byteArray[i] = 0xB9.toByte() // 0x2116 -> 0xB9 (№)
                ch == 0x2122 -> byteArray[i] = 0x99.toByte() // 0x2122 -> 0x99 (™)
                // The offset is 0x0410 - 0xC0 = 0x350 (848), so А U+0410 (1040) gives 0xC0 and я
                // U+044F (1103) gives 0xFF. Every code at or above 1040 that no earlier branch
                // caught lands here too, including those past U+044F. The result then keeps only
                // its low byte: U+0460 gives 0x110 and stores 0x10, and U+2603 gives 0x22B3 and
                // stores 0xB3.
                ch >= 1040 -> byteArray[i] = (ch - (0x0410 - 0xC0)).toByte() // 0x0410-0x044F -> 0xC0-0xFF (А-я)
                else -> byteArray[i] = ch.toByte() // Convert to byte
            }
        }

        return byteArray
    }

    /**
     * CP1256 converter. It keys on the base Arabic block U+060C..U+0652 plus the Urdu and Persian
     * letters, not on presentation forms. A presentation form falls through to `else` and keeps
     * its low byte, so U+FE8D gives 0x8D. Input here is expected unshaped, unlike
     * convertUtf8ToApex and convertUtf8ToCp864.
     */
    @JvmStatic
    fun convertUtf8ToCp1256(text: String): ByteArray {
        // One byte per UTF-16 code unit; an empty string yields an empty array.
        val byteArray = ByteArray(text.length)
        val charArray = text.toCharArray()

        for (i in charArray.indices) {
            // The Int code allows the range tests below. Each range subtracts a constant offset
            // written as (first source - first target) so the pair stays readable.
            val ch = charArray[i].code

            // Map Arabic/Special symbols to Windows CP1256 Code Page chart
            when {
                // The branches in this `when` do not overlap, so their order does not change the
                // result. Decimal codes match the hex in the trailing comments: 1548 is 0x060C.
                ch == 1548 -> byteArray[i] = 0xA1.toByte() // 0x060C -> 0xA1 (ARABIC COMMA)
                ch == 1567 -> byteArray[i] = 0xBF.toByte() // 0x061F -> 0xBF (ARABIC QUESTION MARK)
                ch == 1563 -> byteArray[i] = 0xBA.toByte() // 0x061B -> 0xBA (ARABIC SEMICOLON)
                // The offset is 0x0621 - 0xC1 = 0x560 (1376): 0x0621 gives 0xC1 and 0x0622 gives
                // 0xC2. The next three ranges and the single Alef branch use the same 0x560, so
                // 0x0627 - 0x560 is also 0xC7.
                ch in 1569..1570 -> byteArray[i] = (ch - (0x0621 - 0xC1)).toByte() // 0x0621-0x0622 -> 0xC1-0xC2 (ARABIC LETTER HAMZA/MADDAH ALEF)
                // Same offset 0x560: 0x0623 gives 0xC3 and 0x0626 gives 0xC6.
                ch in 1571..1574 -> byteArray[i] = (ch - (0x0623 - 0xC3)).toByte() // 0x0623-0x0626 -> 0xC3-0xC6 (ALEF WITH HAMZA ABOVE/WAW WITH HAMZA ABOVE/ALEF WITH HAMZA BELOW/YEH WITH HAMZA ABOVE)
                ch == 1575 -> byteArray[i] = 0xC7.toByte() // 0x0627 -> 0xC7 (ARABIC LETTER ALEF)
                // Same offset 0x560: 0x0628 gives 0xC8 and 0x0630 gives 0xD0.
                ch in 1576..1584 -> byteArray[i] = (ch - (0x0628 - 0xC8)).toByte() // 0x0628-0x0630 -> 0xC8-0xD0
                // Same offset 0x560: 0x0631 gives 0xD1 and 0x0636 gives 0xD6.
                ch in 1585..1590 -> byteArray[i] = (ch - (0x0631 - 0xD1)).toByte() // 0x0631-0x0636 -> 0xD1-0xD6
                // The offset drops by one to 0x55F, skipping 0xD7 in the sequence: 0x0637 gives
                // 0xD8 and 0x063A gives 0xDB. Codes 0x063B..0x063F have no branch and keep their
                // low byte.
                ch in 1591..1594 -> byteArray[i] = (ch - (0x0637 - 0xD8)).toByte() // 0x0637-0x063A -> 0xD8-0xDB
                // The offset is 0x0640 - 0xDC = 0x564: 0x0640 gives 0xDC and 0x0643 gives 0xDF.
                ch in 1600..1603 -> byteArray[i] = (ch - (0x0640 - 0xDC)).toByte() // 0x0640-0x0643 -> 0xDC-0xDF
                // Lam stands alone because its target 0xE1 breaks the run; 0xE0 and 0xE2 are not
                // reached from this block.
                ch == 1604 -> byteArray[i] = 0xE1.toByte() // 0x0644 -> 0xE1 (ARABIC LETTER LAM)
                // The offset is 0x0645 - 0xE3 = 0x562: 0x0645 gives 0xE3 and 0x0648 gives 0xE6.
                ch in 1605..1608 -> byteArray[i] = (ch - (0x0645 - 0xE3)).toByte() // 0x0645-0x0648 -> 0xE3-0xE6
                ch == 1609 -> byteArray[i] = 0xEC.toByte() // 0x0649 -> 0xEC (ARABIC LETTER ALEF MAKSURA)
                ch == 1610 -> byteArray[i] = 0xED.toByte() // 0x064A -> 0xED (ARABIC LETTER YEH)
                // The offset is 0x064B - 0xF0 = 0x55B: 0x064B gives 0xF0 and 0x064E gives 0xF3.
                ch in 1611..1614 -> byteArray[i] = (ch - (0x064B - 0xF0)).toByte() // 0x064B-0x064E -> 0xF0-0xF3
                // The offset is 0x064F - 0xF5 = 0x55A: 0x064F gives 0xF5 and 0x0650 gives 0xF6.
                ch in 1615..1616 -> byteArray[i] = (ch - (0x064F - 0xF5)).toByte() // 0x064F-0x0650 -> 0xF5-0xF6
                ch == 1617 -> byteArray[i] = 0xF8.toByte() // 0x0651 -> 0xF8 (SHADDA)
                ch == 1618 -> byteArray[i] = 0xFA.toByte() // 0x0652 -> 0xFA (SUKUN)
                ch == 1657 -> byteArray[i] = 0x8A.toByte() // 0x0679 -> 0x8A (ARABIC LETTER TTEH)
                ch == 1662 -> byteArray[i] = 0x81.toByte() // 0x067E -> 0x81 (ARABIC LETTER PEH)
                // Only the two listed codes pass; both use offset 0x5F9, so 1670 gives 0x8D and
                // 1672 gives 0x8F. 0x0687 between them is not matched and reaches `else` as 0x87.
                ch == 1670 || ch == 1672 -> byteArray[i] = (ch - (0x0686 - 0x8D)).toByte() // 0x0686 -> 0x8D, 0x0688 -> 0x8F (ARABIC LETTER TCHEH/DDAL)
                ch == 1681 -> byteArray[i] = 0x9A.toByte() // 0x0691 -> 0x9A (ARABIC LETTER RREH)
                ch == 1688 -> byteArray[i] = 0x8E.toByte() // 0x0698 -> 0x8E (ARABIC LETTER JEH)
                ch == 1705 -> byteArray[i] = 0x98.toByte() // 0x06A9 -> 0x98 (ARABIC LETTER KEHEH)
                ch == 1711 -> byteArray[i] = 0x90.toByte() // 0x06AF -> 0x90 (ARABIC LETTER GAF)
                ch == 1722 -> byteArray[i] = 0x9F.toByte() // 0x06BA -> 0x9F (ARABIC LETTER NOON GHUNNA)
                ch == 1726 -> byteArray[i] = 0xAA.toByte() // 0x06BE -> 0xAA (ARABIC LETTER HEH DOACHASHMEE)
                ch == 1729 -> byteArray[i] = 0xC0.toByte() // 0x06C1 -> 0xC0 (ARABIC LETTER HEH GOAL)
                ch == 1746 -> byteArray[i] = 0xFF.toByte() // 0x06D2 -> 0xFF (ARABIC LETTER YEH BARREE)
                // The offset is 0x200C - 0x9D = 0x1F6F, placing the zero-width non-joiner and
                // joiner at 0x9D and 0x9E.
                ch in 8204..8205 -> byteArray[i] = (ch - (0x200C - 0x9D)).toByte() // 0x200C-0x200D -> 0x9D-0x9E
                // The offset is 0x200E - 0xFD = 0x1F11, placing the left-to-right and
                // right-to-left marks at 0xFD and 0xFE.
                ch in 8206..8207 -> byteArray[i] = (ch - (0x200E - 0xFD)).toByte() // 0x200E-0x200F -> 0xFD-0xFE
                // The offset is 0x2013 - 0x96 = 0x1F7D for both dashes.
                ch == 8211 || ch == 8212 -> byteArray[i] = (ch - (0x2013 - 0x96)).toByte() // 0x2013 -> 0x96 (EN DASH), 0x2014 -> 0x97 (EM DASH)
                ch in 8216..8217 -> byteArray[i] = (ch - (0x2018 - 0x91)).toByte() // 0x2018-0x2019 -> 0x91-0x92 (left & right single quotation marks)
                ch == 8220 || ch == 8221 -> byteArray[i] = (ch - (0x201C - 0x93)).toByte() // 0x201C-0x201D -> 0x93-0x94 (left/right curly quote)
                ch == 8222 -> byteArray[i] = 0x84.toByte() // 0x201E -> 0x84
                ch == 8224 || ch == 8225 -> byteArray[i] = (ch - (0x2020 - 0x86)).toByte() // 0x2020-0x2021 -> 0x86-0x87
                ch == 8226 -> byteArray[i] = (ch - (0x2022 - 0x95)).toByte() // 0x2022 -> 0x95
                ch == 8230 -> byteArray[i] = (ch - (0x2026 - 0x85)).toByte() // 0x2026 -> 0x85
                ch == 8240 -> byteArray[i] = (ch - (0x2030 - 0x89)).toByte() // 0x2030 -> 0x89
                ch == 8249 -> byteArray[i] = 0x8B.toByte() // 0x2039 -> 0x8B (left quotation mark)
                ch == 8250 -> byteArray[i] = 0x9B.toByte() // 0x203A -> 0x9B (right quotation mark)
                ch == 8364 -> byteArray[i] = (ch - (0x20AC - 0x80)).toByte() // 0x20AC -> 0x80 (EURO)
                ch == 8482 -> byteArray[i] = (ch - (0x2122 - 0x99)).toByte() // 0x2122 -> 0x99 (TRADE MARK SIGN)
                // In these single-value branches only one code passes the guard, so the
                // subtraction always equals the constant in the trailing comment: 0x0192 - 0x010F
                // = 0x83.
                ch == 402 -> byteArray[i] = (ch - (0x0192 - 0x83)).toByte()  // 0x0192 -> 0x83
                ch == 338 -> byteArray[i] = (ch - (0x0152 - 0x8C)).toByte()  // 0x0152 -> 0x8C (OE)
                ch == 339 -> byteArray[i] = (ch - (0x0153 - 0x9C)).toByte()  // 0x0153 -> 0x9C (OE - small letter)
                ch == 710 -> byteArray[i] = 0x88.toByte()  // 0x02C6 -> 0x88
                ch == 8218 -> byteArray[i] = (ch - (0x201A - 0x82)).toByte() // 0x201A -> 0x82
                else -> byteArray[i] = charArray[i].code.toByte() // Convert to byte directly
            }
        }

        return byteArray
    }

    /**
     * CP863 converter. It matches on the Char itself; codes below U+00A0 have no branch and pass
     * through `else` unchanged. Any other unlisted character keeps its low byte, so U+00E1 gives
     * 0xE1.
     */
    @JvmStatic
    fun convertUtf8ToCp863(text: String): ByteArray {
        // One byte per UTF-16 code unit; an empty string yields an empty array.
        val byteArray = ByteArray(text.length)
        val charArray = text.toCharArray()

        for (i in charArray.indices) {
            // Map Canadian French/Special symbols to DOS CP863 Code Page chart
            when (charArray[i]) {
                '\u00A0' -> byteArray[i] = 0xFF.toByte() // 0x00A0 -> 0xFF (nbsp)
                '\u00A2' -> byteArray[i] = 0x9B.toByte() // 0x00A2 -> 0x9B (CENT SIGN)
                '\u00A3' -> byteArray[i] = 0x9C.toByte() // 0x00A3 -> 0x9C (POUND SIGN)
                '\u00A4' -> byteArray[i] = 0x98.toByte() // 0x00A4 -> 0x98 (CURRENCY SIGN)
                '\u00A6' -> byteArray[i] = 0xA0.toByte() // 0x00A6 -> 0xA0 (¦)
                '\u00A7' -> byteArray[i] = 0x8F.toByte() // 0x00A7 -> 0x8F (SECTION SIGN)
                '\u00A8' -> byteArray[i] = 0xA4.toByte() // 0x00A8 -> 0xA4 (DIAERESIS)
                '\u00AB' -> byteArray[i] = 0xAE.toByte() // 0x00AB -> 0xAE (LEFT-POINTING DOUBLE ANGLE QUOTATION MARK)
                '\u00AC' -> byteArray[i] = 0xAA.toByte() // 0x00AC -> 0xAA (NOT SIGN)
                '\u00AF' -> byteArray[i] = 0xA7.toByte() // 0x00AF -> 0xA7 (MACRON)
                '\u00B0' -> byteArray[i] = 0xF8.toByte() // 0x00B0 -> 0xF8 (DEGREE SIGN)
                '\u00B1' -> byteArray[i] = 0xF1.toByte() // 0x00B1 -> 0xF1 (PLUS-MINUS SIGN)
                '\u00B2' -> byteArray[i] = 0xFD.toByte() // 0x00B2 -> 0xFD (SUPERSCRIPT TWO)
                '\u00B3' -> byteArray[i] = 0xA6.toByte() // 0x00B3 -> 0xA6 (SUPERSCRIPT THREE)
                '\u00B4' -> byteArray[i] = 0xA1.toByte() // 0x00B4 -> 0xA1 (ACCENT ACUTE)
                '\u00B5' -> byteArray[i] = 0xE6.toByte() // 0x00B5 -> 0xE6 (MICRO SIGN)
                '\u00B6' -> byteArray[i] = 0x86.toByte() // 0x00B6 -> 0x86 ( PILCROW SIGN)
                '\u00B7' -> byteArray[i] = 0xFA.toByte() // 0x00B7 -> 0xFA (MIDLE DOT)
                '\u00B8' -> byteArray[i] = 0xA5.toByte() // 0x00B8 -> 0xA5 ( CEDILLA)
                '\u00BB' -> byteArray[i] = 0xAF.toByte() // 0x00BB -> 0xAF (RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK)
                '\u00BC' -> byteArray[i] = 0xAC.toByte() // 0x00BC -> 0xAC (VULGAR FRACTION ONE QUARTER)
                '\u00BD' -> byteArray[i] = 0xAB.toByte() // 0x00BD -> 0xAB (VULGAR FRACTION ONE HALF)
                '\u00BE' -> byteArray[i] = 0xAD.toByte() // 0x00BE -> 0xAD (VULGAR FRACTION THREE QUARTERS)
                '\u00C0' -> byteArray[i] = 0x8E.toByte() // 0x00C0 -> 0x8E (LATIN CAPITAL LETTER A WITH GRAVE)
                '\u00C2' -> byteArray[i] = 0x84.toByte() // 0x00C2 -> 0x84 (LATIN CAPITAL LETTER A WITH CIRCUMFLEX)
                '\u00C7' -> byteArray[i] = 0x80.toByte() // 0x00C7 -> 0x80 (LATIN CAPITAL LETTER C WITH CEDILLA)
                '\u00C8' -> byteArray[i] = 0x91.toByte() // 0x00C8 -> 0x91 (LATIN CAPITAL LETTER E WITH GRAVE)
                '\u00C9' -> byteArray[i] = 0x90.toByte() // 0x00C9 -> 0x90 (LATIN CAPITAL LETTER E WITH ACUTE)
                '\u00CA' -> byteArray[i] = 0x92.toByte() // 0x00CA -> 0x92 (LATIN CAPITAL LETTER E WITH CIRCUMFLEX)
                '\u00CB' -> byteArray[i] = 0x94.toByte() // 0x00CB -> 0x94 (LATIN CAPITAL LETTER E WITH DIAERESIS)
                '\u00CE' -> byteArray[i] = 0xA8.toByte() // 0x00CE -> 0xA8 (LATIN CAPITAL LETTER I WITH CIRCUMFLEX)
                '\u00CF' -> byteArray[i] = 0x95.toByte() // 0x00CF -> 0x95 (LATIN CAPITAL LETTER I WITH DIAERESIS)
                '\u00D4' -> byteArray[i] = 0x99.toByte() // 0x00D4 -> 0x99 (LATIN CAPITAL LETTER O WITH CIRCUMFLEX)
                '\u00D9' -> byteArray[i] = 0x9D.toByte() // 0x00D9 -> 0x9D (LATIN CAPITAL LETTER U WITH GRAVE)
                '\u00DB' -> byteArray[i] = 0x9E.toByte() // 0x00DB -> 0x9E (LATIN CAPITAL LETTER U WITH CIRCUMFLEX)
                '\u00DC' -> byteArray[i] = 0x9A.toByte() // 0x00DC -> 0x9A (LATIN CAPITAL LETTER U WITH DIAERESIS)
                '\u00DF' -> byteArray[i] = 0xE1.toByte() // 0x00DF -> 0xE1 (LATIN SMALL LETTER SHARP S)
                '\u00E0' -> byteArray[i] = 0x85.toByte() // 0x00E0 -> 0x85 (LATIN SMALL LETTER A WITH GRAVE)
                '\u00E2' -> byteArray[i] = 0x83.toByte() // 0x00E2 -> 0x83 (LATIN SMALL LETTER A WITH CIRCUMFLEX)
                '\u00E7' -> byteArray[i] = 0x87.toByte() // 0x00E7 -> 0x87 (LATIN SMALL LETTER C WITH CEDILLA)
                '\u00E8' -> byteArray[i] = 0x8A.toByte() // 0x00E8 -> 0x8A (LATIN SMALL LETTER E WITH GRAVE)
                '\u00E9' -> byteArray[i] = 0x82.toByte() // 0x00E9 -> 0x82 (LATIN SMALL LETTER E WITH ACUTE)
                '\u00EA' -> byteArray[i] = 0x88.toByte() // 0x00EA -> 0x88 (LATIN SMALL LETTER E WITH CIRCUMFLEX)
                '\u00EB' -> byteArray[i] = 0x89.toByte() // 0x00EB -> 0x89 (LATIN SMALL LETTER E WITH DIAERESIS)
                '\u00EE' -> byteArray[i] = 0x8C.toByte() // 0x00EE -> 0x8C (LATIN SMALL LETTER I WITH CIRCUMFLEX)
                '\u00EF' -> byteArray[i] = 0x8B.toByte() // 0x00EF -> 0x8B (LATIN SMALL LETTER I WITH DIAERESIS)
                '\u00F3' -> byteArray[i] = 0xA2.toByte() // 0x00F3 -> 0xA2 (LATIN SMALL LETTER O WITH ACUTE)
                '\u00F4' -> byteArray[i] = 0x93.toByte() // 0x00F4 -> 0x93 (LATIN SMALL LETTER O WITH CIRCUMFLEX)
                '\u00F7' -> byteArray[i] = 0xF6.toByte() // 0x00F7 -> 0xF6 (DIVISION SIGN)
                '\u00F9' -> byteArray[i] = 0x97.toByte() // 0x00F9 -> 0x97 (LATIN SMALL LETTER U WITH GRAVE)
                '\u00FA' -> byteArray[i] = 0xA3.toByte() // 0x00FA -> 0xA3 (LATIN SMALL LETTER U WITH ACUTE)
                '\u00FB' -> byteArray[i] = 0x96.toByte() // 0x00FB -> 0x96 (LATIN SMALL LETTER U WITH CIRCUMFLEX)
                '\u00FC' -> byteArray[i] = 0x81.toByte() // 0x00FC -> 0x81 (LATIN SMALL LETTER U WITH DIAERESIS)
                '\u0192' -> byteArray[i] = 0x9F.toByte() // 0x0192 -> 0x9F (LATIN SMALL LETTER F WITH HOOK)
                '\u0393' -> byteArray[i] = 0xE2.toByte() // 0x0393 -> 0xE2 (CAPITAL GAMMA)
                '\u0398' -> byteArray[i] = 0xE9.toByte() // 0x0398 -> 0xE9 (CAPITAL THETA)
                '\u03A3' -> byteArray[i] = 0xE4.toByte() // 0x03A3 -> 0xE4 (CAPITAL SIGMA)
                '\u03A6' -> byteArray[i] = 0xE8.toByte() // 0x03A6 -> 0xE8 (CAPITAL PHI)
                '\u03A9' -> byteArray[i] = 0xEA.toByte() // 0x03A9 -> 0xEA (CAPITAL OMEGA)
                '\u03B1' -> byteArray[i] = 0xE0.toByte() // 0x03B1 -> 0xE0 (SMALL ALPHA)
                '\u03B4' -> byteArray[i] = 0xEB.toByte() // 0x03B4 -> 0xEB (SMALL DELTA)
                '\u03B5' -> byteArray[i] = 0xEE.toByte() // 0x03B5 -> 0xEE (SMALL EPSILON)
                '\u03C0' -> byteArray[i] = 0xE3.toByte() // 0x03C0 -> 0xE3 (SMALL PI)
                '\u03C3' -> byteArray[i] = 0xE5.toByte() // 0x03C3 -> 0xE5 (SMALL SIGMA)
                '\u03C4' -> byteArray[i] = 0xE7.toByte() // 0x03C4 -> 0xE7 (SMALL TAU)
                '\u03C6' -> byteArray[i] = 0xED.toByte() // 0x03C6 -> 0xED (SMALL PHI)
                '\u2017' -> byteArray[i] = 0x8D.toByte() // 0x2017 -> 0x8D (DOUBLE LOW LINE)
                '\u207F' -> byteArray[i] = 0xFC.toByte() // 0x207F -> 0xFC (SUPERSCRIPT LATIN SMALL LETTER N)
                '\u2219' -> byteArray[i] = 0xF9.toByte() // 0x2219 -> 0xF9 (BULLET OPERATOR)
                '\u221A' -> byteArray[i] = 0xFB.toByte() // 0x221A -> 0xFB (PRINT SQUARE ROOT;)
                '\u221E' -> byteArray[i] = 0xEC.toByte() // 0x221E -> 0xEC (INFINITY)
                '\u2229' -> byteArray[i] = 0xEF.toByte() // 0x2229 -> 0xEF (PRINT INTERSECTION OF TWO SETS)
                '\u2248' -> byteArray[i] = 0xF7.toByte() // 0x2248 -> 0xF7 (ALMOST EQUAL TO)
                '\u2261' -> byteArray[i] = 0xF0.toByte() // 0x2261 -> 0xF0 (IDENTICAL TO)
                '\u2264' -> byteArray[i] = 0xF3.toByte() // 0x2264 -> 0xF3 (LESS THAN OR EQUAL TO)
                '\u2265' -> byteArray[i] = 0xF2.toByte() // 0x2265 -> 0xF2 (GREATER THAN OR EQUAL TO)
                '\u2310' -> byteArray[i] = 0xA9.toByte() // 0x2310 -> 0xA9 (REVERSED NOT SIGN)
                '\u2320' -> byteArray[i] = 0xF4.toByte() // 0x2320 -> 0xF4 (TOP HALF INEGRAL)
                '\u2321' -> byteArray[i] = 0xF5.toByte() // 0x2321 -> 0xF5 (BOTTOM HALF INEGRAL)
                '\u2500' -> byteArray[i] = 0xC4.toByte() // 0x2500 -> 0xC4 (BOX DRAWINGS LIGHT HORIZONTAL)
                '\u2502' -> byteArray[i] = 0xB3.toByte() // 0x2502 -> 0xB3 (BOX DRAWINGS LIGHT VERTICAL)
                '\u250C' -> byteArray[i] = 0xDA.toByte() // 0x250C -> 0xDA (BOX DRAWINGS LIGHT DOWN AND RIGHT)
                '\u2510' -> byteArray[i] = 0xBF.toByte() // 0x2510 -> 0xBF (BOX DRAWINGS LIGHT DOWN AND LEFT)
                '\u2514' -> byteArray[i] = 0xC0.toByte() // 0x2514 -> 0xC0 (BOX DRAWINGS LIGHT UP AND RIGHT)
                '\u2518' -> byteArray[i] = 0xD9.toByte() // 0x2518 -> 0xD9 (BOX DRAWINGS LIGHT UP AND LEFT)
                '\u251C' -> byteArray[i] = 0xC3.toByte() // 0x251C -> 0xC3 (BOX DRAWINGS LIGHT VERTICAL AND RIGHT)
                '\u2524' -> byteArray[i] = 0xB4.toByte() // 0x2524 -> 0xB4 (BOX DRAWINGS LIGHT VERTICAL AND LEFT)
                '\u252C' -> byteArray[i] = 0xC2.toByte() // 0x252C -> 0xC2 (BOX DRAWINGS LIGHT DOWN AND HORIZONTAL)
                '\u2534' -> byteArray[i] = 0xC1.toByte() // 0x2534 -> 0xC1 (BOX DRAWINGS LIGHT UP AND HORIZONTAL)
                '\u253C' -> byteArray[i] = 0xC5.toByte() // 0x253C -> 0xC5 (BOX DRAWINGS LIGHT VERTICAL AND HORIZONTAL)
                '\u2550' -> byteArray[i] = 0xCD.toByte() // 0x2550 -> 0xCD (BOX DRAWINGS DOUBLE HORIZONTAL)
                '\u2551' -> byteArray[i] = 0xBA.toByte() // 0x2551 -> 0xBA (BOX DRAWINGS DOUBLE VERTICA)
                '\u2552' -> byteArray[i] = 0xD5.toByte() // 0x2552 -> 0xD5 (BOX DRAWINGS DOWN SINGLE AND RIGHT DOUBLE)
                '\u2553' -> byteArray[i] = 0xD6.toByte() // 0x2553 -> 0xD6 (BOX DRAWINGS DOWN DOUBLE AND RIGHT SINGLE)
                '\u2554' -> byteArray[i] = 0xC9.toByte() // 0x2554 -> 0xC9 (BOX DRAWINGS DOUBLE DOWN AND RIGHT)
                '\u2555' -> byteArray[i] = 0xB8.toByte() // 0x2555 -> 0xB8 (BOX DRAWINGS DOWN SINGLE AND LEFT DOUBLE)
                '\u2556' -> byteArray[i] = 0xB7.toByte() // 0x2556 -> 0xB7 (BOX DRAWINGS DOWN DOUBLE AND LEFT SINGLE)
                '\u2557' -> byteArray[i] = 0xBB.toByte() // 0x2557 -> 0xBB (BOX DRAWINGS DOUBLE DOWN AND LEFT)
                '\u2558' -> byteArray[i] = 0xD4.toByte() // 0x2558 -> 0xD4 (BOX DRAWINGS UP SINGLE AND RIGHT DOUBLE)
                '\u2559' -> byteArray[i] = 0xD3.toByte() // 0x2559 -> 0xD3 (BOX DRAWINGS UP DOUBLE AND RIGHT SINGLE)
                '\u255A' -> byteArray[i] = 0xC8.toByte() // 0x255A -> 0xC8 (BOX DRAWINGS DOUBLE UP AND RIGHT)
                '\u255B' -> byteArray[i] = 0xBE.toByte() // 0x255B -> 0xBE (BOX DRAWINGS UP SINGLE AND LEFT DOUBLE)
                '\u255C' -> byteArray[i] = 0xBD.toByte() // 0x255C -> 0xBD (BOX DRAWINGS UP DOUBLE AND LEFT SINGLE)
                '\u255D' -> byteArray[i] = 0xBC.toByte() // 0x255D -> 0xBC (BOX DRAWINGS DOUBLE UP AND LEFT)
                '\u255E' -> byteArray[i] = 0xC6.toByte() // 0x255E -> 0xC6 (BOX DRAWINGS VERTICAL SINGLE AND RIGHT DOUBLE)
                '\u255F' -> byteArray[i] = 0xC7.toByte() // 0x255F -> 0xC7 (BOX DRAWINGS VERTICAL DOUBLE AND RIGHT SINGLE)
                '\u2560' -> byteArray[i] = 0xCC.toByte() // 0x2560 -> 0xCC (BOX DRAWINGS DOUBLE VERTICAL AND RIGHT)
                '\u2561' -> byteArray[i] = 0xB5.toByte() // 0x2561 -> 0xB5 (BOX DRAWINGS VERTICAL SINGLE AND LEFT DOUBLE)
                '\u2562' -> byteArray[i] = 0xB6.toByte() // 0x2562 -> 0xB6 (BOX DRAWINGS VERTICAL DOUBLE AND LEFT SINGLE)
                '\u2563' -> byteArray[i] = 0xB9.toByte() // 0x2563 -> 0xB9 (BOX DRAWINGS DOUBLE VERTICAL AND LEFT)
                '\u2564' -> byteArray[i] = 0xD1.toByte() // 0x2564 -> 0xD1 (BOX DRAWINGS DOWN SINGLE AND HORIZONTAL DOUBLE)
                '\u2565' -> byteArray[i] = 0xD2.toByte() // 0x2565 -> 0xD2 (BOX DRAWINGS DOWN DOUBLE AND HORIZONTAL SINGLE)
                '\u2566' -> byteArray[i] = 0xCB.toByte() // 0x2566 -> 0xCB (BOX DRAWINGS DOUBLE DOWN AND HORIZONTAL)
                '\u2567' -> byteArray[i] = 0xCF.toByte() // 0x2567 -> 0xCF (BOX DRAWINGS UP SINGLE AND HORIZONTAL DOUBLE)
                '\u2568' -> byteArray[i] = 0xD0.toByte() // 0x2568 -> 0xD0 (BOX DRAWINGS UP DOUBLE AND HORIZONTAL SINGLE)
                '\u2569' -> byteArray[i] = 0xCA.toByte() // 0x2569 -> 0xCA (BOX DRAWINGS DOUBLE UP AND HORIZONTAL)
                '\u256A' -> byteArray[i] = 0xD8.toByte() // 0x256A -> 0xD8 (BOX DRAWINGS VERTICAL SINGLE AND HORIZONTAL DOUBLE)
                '\u256B' -> byteArray[i] = 0xD7.toByte() // 0x256B -> 0xD7 (BOX DRAWINGS VERTICAL DOUBLE AND HORIZONTAL SINGLE)
                '\u256C' -> byteArray[i] = 0xCE.toByte() // 0x256C -> 0xCE (BOX DRAWINGS DOUBLE VERTICAL AND HORIZONTAL)
                '\u2580' -> byteArray[i] = 0xDF.toByte() // 0x2580 -> 0xDF (UPPER HALF BLOCK)
                '\u2584' -> byteArray[i] = 0xDC.toByte() // 0x2584 -> 0xDC (LOWER HALF BLOCK)
                '\u2588' -> byteArray[i] = 0xDB.toByte() // 0x2588 -> 0xDB (FULL BLOCK)
                '\u258C' -> byteArray[i] = 0xDD.toByte() // 0x258C -> 0xDD (LEFT HALF BLOCK)
                '\u2590' -> byteArray[i] = 0xDE.toByte() // 0x2590 -> 0xDE (RIGHT HALF BLOCK)
                '\u2591' -> byteArray[i] = 0xB0.toByte() // 0x2591 -> 0xB0 (LIGHT SHADE)
                '\u2592' -> byteArray[i] = 0xB1.toByte() // 0x2592 -> 0xB1 (MEDIUM SHADE)
                '\u2593' -> byteArray[i] = 0xB2.toByte() // 0x2593 -> 0xB2 (DARK SHADE)
                '\u25A0' -> byteArray[i] = 0xFE.toByte() // 0x25A0 -> 0xFE (BLACK SQUARE)
                else -> byteArray[i] = charArray[i].code.toByte() // Convert to byte
            }
        }

        return byteArray
    }

    /**
     * CP858 converter. Only U+0131, U+0192, U+20AC, U+2017 and the listed box and block characters
     * above U+00FF get their own bytes. Every other code keeps its low byte, so U+0141 gives 0x41.
     * Codes below U+00A0 pass through unchanged.
     */
    @JvmStatic
    fun convertUtf8ToCp858(text: String): ByteArray {
        // One byte per UTF-16 code unit; an empty string yields an empty array.
        val byteArray = ByteArray(text.length)
        val charArray = text.toCharArray()

        for (i in charArray.indices) {
            // The `when` below matches the Char directly; each literal appears once, so branch
            // order has no effect.
            val ch = charArray[i]

            // Map Latin/Box drawing symbols to DOS CP858 Code Page chart
            when (ch) {
                '\u2500' -> byteArray[i] = 0xC4.toByte() // 0x2500 -> 0xC4 (BOX DRAWINGS LIGHT HORIZONTAL)
                '\u2502' -> byteArray[i] = 0xB3.toByte() // 0x2502 -> 0xB3 (BOX DRAWINGS LIGHT VERTICAL)
                '\u250C' -> byteArray[i] = 0xDA.toByte() // 0x250C -> 0xDA (BOX DRAWINGS LIGHT DOWN AND RIGHT)
                '\u2510' -> byteArray[i] = 0xBF.toByte() // 0x2510 -> 0xBF (BOX DRAWINGS LIGHT DOWN AND LEFT)
                '\u2514' -> byteArray[i] = 0xC0.toByte() // 0x2514 -> 0xC0 (BOX DRAWINGS LIGHT UP AND RIGHT)
                '\u2518' -> byteArray[i] = 0xD9.toByte() // 0x2518 -> 0xD9 (BOX DRAWINGS LIGHT UP AND LEFT)
                '\u251C' -> byteArray[i] = 0xC3.toByte() // 0x251C -> 0xC3 (BOX DRAWINGS LIGHT VERTICAL AND RIGHT)
                '\u2524' -> byteArray[i] = 0xB4.toByte() // 0x2524 -> 0xB4 (BOX DRAWINGS LIGHT VERTICAL AND LEFT)
                '\u252C' -> byteArray[i] = 0xC2.toByte() // 0x252C -> 0xC2 (BOX DRAWINGS LIGHT DOWN AND HORIZONTAL)
                '\u2534' -> byteArray[i] = 0xC1.toByte() // 0x2534 -> 0xC1 (BOX DRAWINGS LIGHT UP AND HORIZONTAL)
                '\u253C' -> byteArray[i] = 0xC5.toByte() // 0x253C -> 0xC5 (BOX DRAWINGS LIGHT VERTICAL AND HORIZONTAL)
                '\u2550' -> byteArray[i] = 0xCD.toByte() // 0x2550 -> 0xCD (BOX DRAWINGS DOUBLE HORIZONTAL)
                '\u2551' -> byteArray[i] = 0xBA.toByte() // 0x2551 -> 0xBA (BOX DRAWINGS DOUBLE VERTICAL)
                '\u2554' -> byteArray[i] = 0xC9.toByte() // 0x2554 -> 0xC9 (BOX DRAWINGS DOUBLE DOWN AND RIGHT)
                '\u2557' -> byteArray[i] = 0xBB.toByte() // 0x2557 -> 0xBB (BOX DRAWINGS DOUBLE DOWN AND LEFT)
                '\u255A' -> byteArray[i] = 0xC8.toByte() // 0x255A -> 0xC8 (BOX DRAWINGS DOUBLE UP AND RIGHT)
                '\u255D' -> byteArray[i] = 0xBC.toByte() // 0x255D -> 0xBC (BOX DRAWINGS DOUBLE UP AND LEFT)
                '\u2560' -> byteArray[i] = 0xCC.toByte() // 0x2560 -> 0xCC (BOX DRAWINGS DOUBLE VERTICAL AND RIGHT)
                '\u2563' -> byteArray[i] = 0xB9.toByte() // 0x2563 -> 0xB9 (BOX DRAWINGS DOUBLE VERTICAL AND LEFT)
                '\u2566' -> byteArray[i] = 0xCB.toByte() // 0x2566 -> 0xCB (BOX DRAWINGS DOUBLE DOWN AND HORIZONTAL)
                '\u2569' -> byteArray[i] = 0xCA.toByte() // 0x2569 -> 0xCA (BOX DRAWINGS DOUBLE UP AND HORIZONTAL)
                '\u256C' -> byteArray[i] = 0xCE.toByte() // 0x256C -> 0xCE (BOX DRAWINGS DOUBLE VERTICAL AND HORIZONTAL)
                '\u2580' -> byteArray[i] = 0xDF.toByte() // 0x2580 -> 0xDF (UPPER HALF BLOCK)
                '\u2584' -> byteArray[i] = 0xDC.toByte() // 0x2584 -> 0xDC (LOWER HALF BLOCK)
                '\u2588' -> byteArray[i] = 0xDB.toByte() // 0x2588 -> 0xDB (FULL BLOCK)
                '\u2591' -> byteArray[i] = 0xB0.toByte() // 0x2591 -> 0xB0 (LIGHT SHADE)
                '\u2592' -> byteArray[i] = 0xB1.toByte() // 0x2592 -> 0xB1 (MEDIUM SHADE)
                '\u2593' -> byteArray[i] = 0xB2.toByte() // 0x2593 -> 0xB2 (DARK SHADE)
                '\u25A0' -> byteArray[i] = 0xFE.toByte() // 0x25A0 -> 0xFE (BLACK SQUARE)
                '\u00A0' -> byteArray[i] = 0xFF.toByte() // 0x00A0 -> 0xFF (nbsp)
                '\u00A1' -> byteArray[i] = 0xAD.toByte() // 0x00A1 -> 0xAD (INVERTED EXCLAMATION MARK)
                '\u00A2' -> byteArray[i] = 0xBD.toByte() // 0x00A2 -> 0xBD (CENT SIGN)
                '\u00A3' -> byteArray[i] = 0x9C.toByte() // 0x00A3 -> 0x9C (POUND SIGN)
                '\u00A4' -> byteArray[i] = 0xCF.toByte() // 0x00A4 -> 0xCF (CURRENCY SIGN)
                '\u00A5' -> byteArray[i] = 0xBE.toByte() // 0x00A5 -> 0xBE (YEN SIGN)
                '\u00A6' -> byteArray[i] = 0xDD.toByte() // 0x00A6 -> 0xDD (BROKEN BAR)
                '\u00A7' -> byteArray[i] = 0xF5.toByte() // 0x00A7 -> 0xF5 (SECTION SIGN)
                '\u00A8' -> byteArray[i] = 0xF9.toByte() // 0x00A8 -> 0xF9 (DIAERESIS)
                '\u00A9' -> byteArray[i] = 0xB8.toByte() // 0x00A9 -> 0xB8 (COPYRIGHT SIGN)
                '\u00AA' -> byteArray[i] = 0xA6.toByte() // 0x00AA -> 0xA6 (FEMININE ORDINAL INDICATOR)
                '\u00AB' -> byteArray[i] = 0xAE.toByte() // 0x00AB -> 0xAE (LEFT-POINTING DOUBLE ANGLE QUOTATION MARK)
                '\u00AC' -> byteArray[i] = 0xAA.toByte() // 0x00AC -> 0xAA (NOT SIGN)
                '\u00AD' -> byteArray[i] = 0xF0.toByte() // 0x00AD -> 0xF0 (SOFT HYPHEN)
                '\u00AE' -> byteArray[i] = 0xA9.toByte() // 0x00AE -> 0xA9 (REGISTERED SIGN)
                '\u00AF' -> byteArray[i] = 0xEE.toByte() // 0x00AF -> 0xEE (MACRON)
                '\u00B0' -> byteArray[i] = 0xF8.toByte() // 0x00B0 -> 0xF8 (DEGREE SIGN)
                '\u00B1' -> byteArray[i] = 0xF1.toByte() // 0x00B1 -> 0xF1 (PLUS-MINUS SIGN)
                '\u00B2' -> byteArray[i] = 0xFD.toByte() // 0x00B2 -> 0xFD (SUPERSCRIPT TWO)
                '\u00B3' -> byteArray[i] = 0xFC.toByte() // 0x00B3 -> 0xFC (SUPERSCRIPT THREE)
                '\u00B4' -> byteArray[i] = 0xEF.toByte() // 0x00B4 -> 0xEF (ACUTE ACCENT)
                '\u00B5' -> byteArray[i] = 0xE6.toByte() // 0x00B5 -> 0xE6 (MICRO SIGN)
                '\u00B6' -> byteArray[i] = 0xF4.toByte() // 0x00B6 -> 0xF4 (PILCROW SIGN)
                '\u00B7' -> byteArray[i] = 0xFA.toByte() // 0x00B7 -> 0xFA (MIDDLE DOT)
                '\u00B8' -> byteArray[i] = 0xF7.toByte() // 0x00B8 -> 0xF7 (CEDILLA)
                '\u00B9' -> byteArray[i] = 0xFB.toByte() // 0x00B9 -> 0xFB (SUPERSCRIPT ONE)
                '\u00BA' -> byteArray[i] = 0xA7.toByte() // 0x00BA -> 0xA7 (MASCULINE ORDINAL INDICATOR)
                '\u00BB' -> byteArray[i] = 0xAF.toByte() // 0x00BB -> 0xAF (RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK)
                '\u00BC' -> byteArray[i] = 0xAC.toByte() // 0x00BC -> 0xAC (VULGAR FRACTION ONE QUARTER)
                '\u00BD' -> byteArray[i] = 0xAB.toByte() // 0x00BD -> 0xAB (VULGAR FRACTION ONE HALF)
                '\u00BE' -> byteArray[i] = 0xF3.toByte() // 0x00BE -> 0xF3 (VULGAR FRACTION THREE QUARTERS)
                '\u00BF' -> byteArray[i] = 0xA8.toByte() // 0x00BF -> 0xA8 (INVERTED QUESTION MARK)
                '\u00C0' -> byteArray[i] = 0xB7.toByte() // 0x00C0 -> 0xB7 (LATIN CAPITAL LETTER A WITH GRAVE)
                '\u00C1' -> byteArray[i] = 0xB5.toByte() // 0x00C1 -> 0xB5 (LATIN CAPITAL LETTER A WITH ACUTE)
                '\u00C2' -> byteArray[i] = 0xB6.toByte() // 0x00C2 -> 0xB6 (LATIN CAPITAL LETTER A WITH CIRCUMFLEX)
                '\u00C3' -> byteArray[i] = 0xC7.toByte() // 0x00C3 -> 0xC7 (LATIN CAPITAL LETTER A WITH TILDE)
                '\u00C4' -> byteArray[i] = 0x8E.toByte() // 0x00C4 -> 0x8E (LATIN CAPITAL LETTER A WITH DIAERESIS)
                '\u00C5' -> byteArray[i] = 0x8F.toByte() // 0x00C5 -> 0x8F (LATIN CAPITAL LETTER A WITH RING ABOVE)
                '\u00C6' -> byteArray[i] = 0x92.toByte() // 0x00C6 -> 0x92 (LATIN CAPITAL LETTER AE)
                '\u00C7' -> byteArray[i] = 0x80.toByte() // 0x00C7 -> 0x80 (LATIN CAPITAL LETTER C WITH CEDILLA)
                '\u00C8' -> byteArray[i] = 0xD4.toByte() // 0x00C8 -> 0xD4 (LATIN CAPITAL LETTER E WITH GRAVE)
                '\u00C9' -> byteArray[i] = 0x90.toByte() // 0x00C9 -> 0x90 (LATIN CAPITAL LETTER E WITH ACUTE)
                '\u00CA' -> byteArray[i] = 0xD2.toByte() // 0x00CA -> 0xD2 (LATIN CAPITAL LETTER E WITH CIRCUMFLEX)
                '\u00CB' -> byteArray[i] = 0xD3.toByte() // 0x00CB -> 0xD3 (LATIN CAPITAL LETTER E WITH DIAERESIS)
                '\u00CC' -> byteArray[i] = 0xDE.toByte() // 0x00CC -> 0xDE (LATIN CAPITAL LETTER I WITH GRAVE)
                '\u00CD' -> byteArray[i] = 0xD6.toByte() // 0x00CD -> 0xD6 (LATIN CAPITAL LETTER I WITH ACUTE)
                '\u00CE' -> byteArray[i] = 0xD7.toByte() // 0x00CE -> 0xD7 (LATIN CAPITAL LETTER I WITH CIRCUMFLEX)
                '\u00CF' -> byteArray[i] = 0xD8.toByte() // 0x00CF -> 0xD8 (LATIN CAPITAL LETTER I WITH DIAERESIS)
                '\u00D0' -> byteArray[i] = 0xD1.toByte() // 0x00D0 -> 0xD1 (LATIN CAPITAL LETTER ETH (Icelandic))
                '\u00D1' -> byteArray[i] = 0xA5.toByte() // 0x00D1 -> 0xA5 (LATIN CAPITAL LETTER N WITH TILDE)
                '\u00D2' -> byteArray[i] = 0xE3.toByte() // 0x00D2 -> 0xE3 (LATIN CAPITAL LETTER O WITH GRAVE)
                '\u00D3' -> byteArray[i] = 0xE0.toByte() // 0x00D3 -> 0xE0 (LATIN CAPITAL LETTER O WITH ACUTE)
                '\u00D4' -> byteArray[i] = 0xE2.toByte() // 0x00D4 -> 0xE2 (LATIN CAPITAL LETTER O WITH CIRCUMFLEX)
                '\u00D5' -> byteArray[i] = 0xE5.toByte() // 0x00D5 -> 0xE5 (LATIN CAPITAL LETTER O WITH TILDE)
                '\u00D6' -> byteArray[i] = 0x99.toByte() // 0x00D6 -> 0x99 (LATIN CAPITAL LETTER O WITH DIAERESIS)
                '\u00D7' -> byteArray[i] = 0x9E.toByte() // 0x00D7 -> 0x9E (MULTIPLICATION SIGN)
                '\u00D8' -> byteArray[i] = 0x9D.toByte() // 0x00D8 -> 0x9D (LATIN CAPITAL LETTER O WITH STROKE)
                '\u00D9' -> byteArray[i] = 0xEB.toByte() // 0x00D9 -> 0xEB (LATIN CAPITAL LETTER U WITH GRAVE)
                '\u00DA' -> byteArray[i] = 0xE9.toByte() // 0x00DA -> 0xE9 (LATIN CAPITAL LETTER U WITH ACUTE)
                '\u00DB' -> byteArray[i] = 0xEA.toByte() // 0x00DB -> 0xEA (LATIN CAPITAL LETTER U WITH CIRCUMFLEX)
                '\u00DC' -> byteArray[i] = 0x9A.toByte() // 0x00DC -> 0x9A (LATIN CAPITAL LETTER U WITH DIAERESIS)
                '\u00DD' -> byteArray[i] = 0xED.toByte() // 0x00DD -> 0xED (LATIN CAPITAL LETTER Y WITH ACUTE)
                '\u00DE' -> byteArray[i] = 0xE8.toByte() // 0x00DE -> 0xE8 (LATIN CAPITAL LETTER THORN (Icelandic))
                '\u00DF' -> byteArray[i] = 0xE1.toByte() // 0x00DF -> 0xE1 (GERMAN SMALL LETTER SHARP S)
                '\u00E0' -> byteArray[i] = 0x85.toByte() // 0x00E0 -> 0x85 (LATIN SMALL LETTER A WITH GRAVE)
                '\u00E1' -> byteArray[i] = 0xA0.toByte() // 0x00E1 -> 0xA0 (LATIN SMALL LETTER A WITH ACUTE)
                '\u00E2' -> byteArray[i] = 0x83.toByte() // 0x00E2 -> 0x83 (LATIN SMALL LETTER A WITH CIRCUMFLEX)
                '\u00E3' -> byteArray[i] = 0xC6.toByte() // 0x00E3 -> 0xC6 (LATIN SMALL LETTER A WITH TILDE)
                '\u00E4' -> byteArray[i] = 0x84.toByte() // 0x00E4 -> 0x84 (LATIN SMALL LETTER A WITH DIAERESIS)
                '\u00E5' -> byteArray[i] = 0x86.toByte() // 0x00E5 -> 0x86 (LATIN SMALL LETTER A WITH RING ABOVE)
                '\u00E6' -> byteArray[i] = 0x91.toByte() // 0x00E6 -> 0x91 (LATIN SMALL LETTER AE)
                '\u00E7' -> byteArray[i] = 0x87.toByte() // 0x00E7 -> 0x87 (LATIN SMALL LETTER C WITH CEDILLA)
                '\u00E8' -> byteArray[i] = 0x8A.toByte() // 0x00E8 -> 0x8A (LATIN SMALL LETTER E WITH GRAVE)
                '\u00E9' -> byteArray[i] = 0x82.toByte() // 0x00E9 -> 0x82 (LATIN SMALL LETTER E WITH ACUTE)
                '\u00EA' -> byteArray[i] = 0x88.toByte() // 0x00EA -> 0x88 (LATIN SMALL LETTER E WITH CIRCUMFLEX)
                '\u00EB' -> byteArray[i] = 0x89.toByte() // 0x00EB -> 0x89 (LATIN SMALL LETTER E WITH DIAERESIS)
                '\u00EC' -> byteArray[i] = 0x8D.toByte() // 0x00EC -> 0x8D (LATIN SMALL LETTER I WITH GRAVE)
                '\u00ED' -> byteArray[i] = 0xA1.toByte() // 0x00ED -> 0xA1 (LATIN SMALL LETTER I WITH ACUTE)
                '\u00EE' -> byteArray[i] = 0x8C.toByte() // 0x00EE -> 0x8C (LATIN SMALL LETTER I WITH CIRCUMFLEX)
                '\u00EF' -> byteArray[i] = 0x8B.toByte() // 0x00EF -> 0x8B (LATIN SMALL LETTER I WITH DIAERESIS)
                '\u00F0' -> byteArray[i] = 0xD0.toByte() // 0x00F0 -> 0xD0 (LATIN SMALL LETTER ETH (Icelandic))
                '\u00F1' -> byteArray[i] = 0xA4.toByte() // 0x00F1 -> 0xA4 (LATIN SMALL LETTER N WITH TILDE)
                '\u00F2' -> byteArray[i] = 0x95.toByte() // 0x00F2 -> 0x95 (LATIN SMALL LETTER O WITH GRAVE)
                '\u00F3' -> byteArray[i] = 0xA2.toByte() // 0x00F3 -> 0xA2 (LATIN SMALL LETTER O WITH ACUTE)
                '\u00F4' -> byteArray[i] = 0x93.toByte() // 0x00F4 -> 0x93 (LATIN SMALL LETTER O WITH CIRCUMFLEX)
                '\u00F5' -> byteArray[i] = 0xE4.toByte() // 0x00F5 -> 0xE4 (LATIN SMALL LETTER O WITH TILDE)
                '\u00F6' -> byteArray[i] = 0x94.toByte() // 0x00F6 -> 0x94 (LATIN SMALL LETTER O WITH DIAERESIS)
                '\u00F7' -> byteArray[i] = 0xF6.toByte() // 0x00F7 -> 0xF6 (DIVISION SIGN)
                '\u00F8' -> byteArray[i] = 0x9B.toByte() // 0x00F8 -> 0x9B (LATIN SMALL LETTER O WITH STROKE)
                '\u00F9' -> byteArray[i] = 0x97.toByte() // 0x00F9 -> 0x97 (LATIN SMALL LETTER U WITH GRAVE)
                '\u00FA' -> byteArray[i] = 0xA3.toByte() // 0x00FA -> 0xA3 (LATIN SMALL LETTER U WITH ACUTE)
                '\u00FB' -> byteArray[i] = 0x96.toByte() // 0x00FB -> 0x96 (LATIN SMALL LETTER U WITH CIRCUMFLEX)
                '\u00FC' -> byteArray[i] = 0x81.toByte() // 0x00FC -> 0x81 (LATIN SMALL LETTER U WITH DIAERESIS)
                '\u00FD' -> byteArray[i] = 0xEC.toByte() // 0x00FD -> 0xEC (LATIN SMALL LETTER Y WITH ACUTE)
                '\u00FE' -> byteArray[i] = 0xE7.toByte() // 0x00FE -> 0xE7 (LATIN SMALL LETTER THORN (Icelandic))
                '\u00FF' -> byteArray[i] = 0x98.toByte() // 0x00FF -> 0x98 (LATIN SMALL LETTER Y WITH DIAERESIS)
                '\u0131' -> byteArray[i] = 0xD5.toByte() // 0x0131 -> 0xD5 (LATIN SMALL LETTER DOTLESS I)
                '\u0192' -> byteArray[i] = 0x9F.toByte() // 0x0192 -> 0x9F (LATIN SMALL LETTER F WITH HOOK)
                '\u20AC' -> byteArray[i] = 0xD5.toByte() // 0x20AC -> 0xD5 (EURO SIGN)
                '\u2017' -> byteArray[i] = 0xF2.toByte() // 0x2017 -> 0xF2 (DOUBLE LOW LINE)
                else -> byteArray[i] = charArray[i].code.toByte() // Convert to byte directly
            }
        }

        return byteArray
    }

    /**
     * CP864 converter. It maps Arabic presentation forms, not the base letters U+0621..U+064A,
     * which reach `else` and keep their low byte: U+0627 gives 0x27. Text must be shaped into
     * U+FE7D..U+FEFC forms before this call. Only the listed forms have entries; U+FE86, for
     * example, gives 0x86.
     */
    @JvmStatic
    fun convertUtf8ToCp864(text: String): ByteArray {
        // One byte per UTF-16 code unit; an empty string yields an empty array.
        val byteArray = ByteArray(text.length)
        val charArray = text.toCharArray()

        for (i in charArray.indices) {
            // The Int code lets the `when` mix single codes with the 0x0660..0x0669 range in one
            // branch.
            val ch = charArray[i].code

            // Map Arabic/Special symbols to DOS CP864 Code Page chart
            when (ch) {
                // Each line maps one code to one byte and no two branches share a code, so order
                // has no effect. The Arabic-Indic digits in the shared-offset branch land at
                // 0xB0..0xB9: 0x0660 - 0x05B0 = 0xB0.
                0x00A0 -> byteArray[i] = 0xA0.toByte()
                0x00A2 -> byteArray[i] = 0xC0.toByte()
                0x00A3 -> byteArray[i] = 0xA3.toByte()
                0x00A4 -> byteArray[i] = 0xA4.toByte()
                0x00A6 -> byteArray[i] = 0xDB.toByte()
                0x00AB -> byteArray[i] = 0x97.toByte()
                0x00AC -> byteArray[i] = 0xDC.toByte()
                0x00AD -> byteArray[i] = 0xA1.toByte()
                0x00B0 -> byteArray[i] = 0x80.toByte()
                0x00B1 -> byteArray[i] = 0x93.toByte()
                0x00B7 -> byteArray[i] = 0x81.toByte()
                0x00BB -> byteArray[i] = 0x98.toByte()
                0x00BC -> byteArray[i] = 0x95.toByte()
                0x00BD -> byteArray[i] = 0x94.toByte()
                0x00D7 -> byteArray[i] = 0xDE.toByte()
                0x00F7 -> byteArray[i] = 0xDD.toByte()
                0x03B2 -> byteArray[i] = 0x90.toByte()
                0x03C6 -> byteArray[i] = 0x92.toByte()
                // Arabic comma, semicolon, question mark, tatweel and shadda share one offset
                0x060C, 0x061B, 0x061F, 0x0640, 0x0651 -> byteArray[i] = (ch - 0x0560).toByte()
                // Arabic-Indic digits share one offset
                in 0x0660..0x0669 -> byteArray[i] = (ch - 0x05B0).toByte()
                // The Arabic percent sign is written as the ASCII percent byte 0x25.
                0x066A -> byteArray[i] = 0x25.toByte()
                0x2219, 0x221A -> byteArray[i] = (ch - 0x2197).toByte() // 0x2219-0x221A -> 0x82-0x83
                0x221E -> byteArray[i] = 0x91.toByte()
                0x2248 -> byteArray[i] = 0x96.toByte()
                0x2500 -> byteArray[i] = 0x85.toByte()
                0x2502 -> byteArray[i] = 0x86.toByte()
                0x250C -> byteArray[i] = 0x8D.toByte()
                0x2510 -> byteArray[i] = 0x8C.toByte()
                0x2514 -> byteArray[i] = 0x8E.toByte()
                0x2518 -> byteArray[i] = 0x8F.toByte()
                0x251C -> byteArray[i] = 0x8A.toByte()
                0x2524 -> byteArray[i] = 0x88.toByte()
                0x252C -> byteArray[i] = 0x89.toByte()
                0x2534 -> byteArray[i] = 0x8B.toByte()
                0x253C -> byteArray[i] = 0x87.toByte()
                0x2592 -> byteArray[i] = 0x84.toByte()
                0x25A0 -> byteArray[i] = 0xFE.toByte()
                0xFE7D -> byteArray[i] = 0xF0.toByte()
                0xFE80 -> byteArray[i] = 0xC1.toByte()
                0xFE81 -> byteArray[i] = 0xC2.toByte()
                0xFE82 -> byteArray[i] = 0xA2.toByte()
                0xFE83 -> byteArray[i] = 0xC3.toByte()
                0xFE84 -> byteArray[i] = 0xA5.toByte()
                0xFE85 -> byteArray[i] = 0xC4.toByte()
                0xFE8B -> byteArray[i] = 0xC6.toByte()
                0xFE8D -> byteArray[i] = 0xC7.toByte()
                0xFE8E -> byteArray[i] = 0xA8.toByte()
                0xFE8F -> byteArray[i] = 0xA9.toByte()
                0xFE91 -> byteArray[i] = 0xC8.toByte()
                0xFE93 -> byteArray[i] = 0xC9.toByte()
                0xFE95 -> byteArray[i] = 0xAA.toByte()
                0xFE97 -> byteArray[i] = 0xCA.toByte()
                0xFE99 -> byteArray[i] = 0xAB.toByte()
                0xFE9B -> byteArray[i] = 0xCB.toByte()
                0xFE9D -> byteArray[i] = 0xAD.toByte()
                0xFE9F -> byteArray[i] = 0xCC.toByte()
                0xFEA1 -> byteArray[i] = 0xAE.toByte()
                0xFEA3 -> byteArray[i] = 0xCD.toByte()
                0xFEA5 -> byteArray[i] = 0xAF.toByte()
                0xFEA7 -> byteArray[i] = 0xCE.toByte()
                0xFEA9 -> byteArray[i] = 0xCF.toByte()
                0xFEAB -> byteArray[i] = 0xD0.toByte()
                0xFEAD -> byteArray[i] = 0xD1.toByte()
                0xFEAF -> byteArray[i] = 0xD2.toByte()
                0xFEB1 -> byteArray[i] = 0xBC.toByte()
                0xFEB3 -> byteArray[i] = 0xD3.toByte()
                0xFEB5 -> byteArray[i] = 0xBD.toByte()
                0xFEB7 -> byteArray[i] = 0xD4.toByte()
                0xFEB9 -> byteArray[i] = 0xBE.toByte()
                0xFEBB -> byteArray[i] = 0xD5.toByte()
                0xFEBD -> byteArray[i] = 0xEB.toByte()
                0xFEBF -> byteArray[i] = 0xD6.toByte()
                0xFEC1 -> byteArray[i] = 0xD7.toByte()
                0xFEC5 -> byteArray[i] = 0xD8.toByte()
                0xFEC9 -> byteArray[i] = 0xDF.toByte()
                0xFECA -> byteArray[i] = 0xC5.toByte()
                0xFECB -> byteArray[i] = 0xD9.toByte()
                0xFECC -> byteArray[i] = 0xEC.toByte()
                0xFECD -> byteArray[i] = 0xEE.toByte()
                0xFECE -> byteArray[i] = 0xED.toByte()
                0xFECF -> byteArray[i] = 0xDA.toByte()
                0xFED0 -> byteArray[i] = 0xF7.toByte()
                0xFED1 -> byteArray[i] = 0xBA.toByte()
                0xFED3 -> byteArray[i] = 0xE1.toByte()
                0xFED5 -> byteArray[i] = 0xF8.toByte()
                0xFED7 -> byteArray[i] = 0xE2.toByte()
                0xFED9 -> byteArray[i] = 0xFC.toByte()
                0xFEDB -> byteArray[i] = 0xE3.toByte()
                0xFEDD -> byteArray[i] = 0xFB.toByte()
                0xFEDF -> byteArray[i] = 0xE4.toByte()
                0xFEE1 -> byteArray[i] = 0xEF.toByte()
                0xFEE3 -> byteArray[i] = 0xE5.toByte()
                0xFEE5 -> byteArray[i] = 0xF2.toByte()
                0xFEE7 -> byteArray[i] = 0xE6.toByte()
                0xFEE9 -> byteArray[i] = 0xF3.toByte()
                0xFEEB -> byteArray[i] = 0xE7.toByte()
                0xFEEC -> byteArray[i] = 0xF4.toByte()
                0xFEED -> byteArray[i] = 0xE8.toByte()
                0xFEEF -> byteArray[i] = 0xE9.toByte()
                0xFEF0 -> byteArray[i] = 0xF5.toByte()
                0xFEF1 -> byteArray[i] = 0xFD.toByte()
                0xFEF2 -> byteArray[i] = 0xF6.toByte()
                0xFEF3 -> byteArray[i] = 0xEA.toByte()
                // U+FEF5..U+FEF8 and U+FEFB..U+FEFC are single lam-alef ligature characters, so
                // each becomes one byte. A lam followed by an alef as two separate characters
                // still yields two bytes.
                0xFEF5 -> byteArray[i] = 0xF9.toByte()
                0xFEF6 -> byteArray[i] = 0xFA.toByte()
                0xFEF7 -> byteArray[i] = 0x99.toByte()
                0xFEF8 -> byteArray[i] = 0x9A.toByte()
                0xFEFB -> byteArray[i] = 0x9D.toByte()
                0xFEFC -> byteArray[i] = 0x9E.toByte()
                else -> byteArray[i] = ch.toByte() // Convert to byte directly
            }
        }

        // The returned array always has length text.length, with one entry per input code unit.
        return byteArray
    }
}
