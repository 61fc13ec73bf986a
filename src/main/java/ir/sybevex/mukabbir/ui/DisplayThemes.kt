/*
 * Defines a fixed catalogue of fifty display themes and a lookup that turns a stored theme id into
 * one of them. Each entry gives an id, a name, a DisplayStyle, a dark flag and a palette string,
 * and the private theme helper parses that string into ten Color values for DisplayTheme. The list
 * is indexed by id once, and displayTheme resolves ids through that index. Both the list and the
 * index are top-level vals, so they are built in declaration order on first use, and a malformed
 * palette fails then rather than at lookup.
 */
package ir.sybevex.mukabbir.ui

import androidx.compose.ui.graphics.Color
import ir.sybevex.mukabbir.settings.SettingsDefaults

/**
 * Ids run 1 to 50 with no gaps or repeats. Styles come in blocks of five: MINIMAL, PAPER,
 * MATERIAL, HERITAGE and CONTRAST cover 1–25, all with dark false. STUDIO, CINEMA, NEON, GRAPHITE
 * and JEWEL cover 26–50, all with dark true. In every palette the eighth value is FFFFFF for the
 * light entries and 10131A for the dark ones, and the tenth is F8FAFC throughout. A new entry
 * needs exactly ten six-digit hex tokens separated by single spaces, and an id not already used.
 */
val displayThemes: List<DisplayTheme> = listOf(
    theme(1, "سفید و یشمی", DisplayStyle.MINIMAL, false, "F0F5F1 FEFFFD E8F0EC 152024 545C5F D6D9D8 17664C FFFFFF 315249 F8FAFC"),
    theme(2, "یخ آبی", DisplayStyle.MINIMAL, false, "EAF4FB FAFDFF E6EEF5 162029 545C63 D3D7DB 245D91 FFFFFF 264960 F8FAFC"),
    theme(3, "مه بنفش", DisplayStyle.MINIMAL, false, "F5F1FA FFFBFF F1EAF6 1B1E2A 595A64 D8D5DB 6846A0 FFFFFF 47355F F8FAFC"),
    theme(4, "شن و زیتون", DisplayStyle.MINIMAL, false, "F1F2E6 FDFDF4 EDEEE0 192021 575C5A D6D7D0 526321 FFFFFF 454F37 F8FAFC"),
    theme(5, "گچ و مرجان", DisplayStyle.MINIMAL, false, "FAF0ED FFF9F7 F6E8E5 1F1E23 5B595C D9D4D3 A14138 FFFFFF 673F3C F8FAFC"),
    theme(6, "کاغذ و مرکب", DisplayStyle.PAPER, false, "F4F0E5 FFFDF2 ECEBE0 171D22 56595A D8D7CF 343B33 FFFFFF 414B42 F8FAFC"),
    theme(7, "دفتر لاجوردی", DisplayStyle.PAPER, false, "EEF0F7 FAFBFF E7EAF5 171E29 545A63 D3D5DB 324D96 FFFFFF 344262 F8FAFC"),
    theme(8, "کاغذ پسته‌ای", DisplayStyle.PAPER, false, "EDF1DF FCFFF0 EBF0DC 192021 565C59 D5D9CD 4D661E FFFFFF 46543A F8FAFC"),
    theme(9, "آجر و کرم", DisplayStyle.PAPER, false, "F8EEE1 FFF9EC F4E8DA 1D1E22 5A5959 D9D4CA 88432E FFFFFF 633E2C F8FAFC"),
    theme(10, "عاج و آلویی", DisplayStyle.PAPER, false, "F6F0EA FFFAF6 F1E9E6 1B1E24 59595D D8D5D2 694251 FFFFFF 50404D F8FAFC"),
    theme(11, "کاشی فیروزه", DisplayStyle.MATERIAL, false, "E5F5F4 F5FFFD DFF2F0 152127 515D61 CFD9D9 127478 FFFFFF 285458 F8FAFC"),
    theme(12, "صورتی گلی", DisplayStyle.MATERIAL, false, "FAEDF3 FFF7FB F6E5ED 1F1D26 5B5860 D9D2D7 A23965 FFFFFF 62354E F8FAFC"),
    theme(13, "بنفش یاسی", DisplayStyle.MATERIAL, false, "EEEBFF FBF9FF ECE8F9 1A1E2C 575965 D5D4DB 5945BD FFFFFF 3D3868 F8FAFC"),
    theme(14, "هلویی گرم", DisplayStyle.MATERIAL, false, "FFEEE3 FFF8F0 F7E7DD 1F1E21 5B5959 D9D3CD A64A23 FFFFFF 724B37 F8FAFC"),
    theme(15, "آبی دریایی روشن", DisplayStyle.MATERIAL, false, "EBF4FF F6FBFF E1ECF6 151F2A 525A64 D0D6DB 1A599E FFFFFF 304E75 F8FAFC"),
    theme(16, "سبز و برنج", DisplayStyle.HERITAGE, false, "F4F2DF FFFBEA EDECDB 182024 565B59 D8D6C8 426148 FFFFFF 3D5444 F8FAFC"),
    theme(17, "لاجورد و نخودی", DisplayStyle.HERITAGE, false, "F0EDDE FFF8E9 EAE7DE 161E27 55595B D7D3C8 244577 FFFFFF 344461 F8FAFC"),
    theme(18, "فیروزه و مس", DisplayStyle.HERITAGE, false, "EAF1E6 FCFDF2 E5F0E5 142126 535C5D D5D8CF 06706D FFFFFF 4B5756 F8FAFC"),
    theme(19, "زرشکی و عاج", DisplayStyle.HERITAGE, false, "F5EAE1 FFF8EE F4E5DE 1D1C23 5A575A D9D3CB 8E2B44 FFFFFF 613947 F8FAFC"),
    theme(20, "خاک رس و زعفران", DisplayStyle.HERITAGE, false, "F9EDDB FFF8E7 F4E8D3 1E1F20 5B5A56 D9D3C5 8F5013 FFFFFF 62412B F8FAFC"),
    theme(21, "سفید و مشکی", DisplayStyle.CONTRAST, false, "FFFFFF FFFFFF E9E9E9 151B21 54595D D7D8D9 1C1C1C FFFFFF 202020 F8FAFC"),
    theme(22, "کرم و سرمه‌ای", DisplayStyle.CONTRAST, false, "FFF7DD FFFCF1 E9EAE5 151D27 54595E D7D6CF 143E72 FFFFFF 23354E F8FAFC"),
    theme(23, "نقره‌ای و آبی پررنگ", DisplayStyle.CONTRAST, false, "ECEDF0 FBFBFC E7E9F5 161D2B 545963 D4D5D8 253BAE FFFFFF 252D59 F8FAFC"),
    theme(24, "سفید و سبز تیره", DisplayStyle.CONTRAST, false, "F4FAF4 FFFFFF E8EFEC 141F23 535B5E D7D9DA 0C5738 FFFFFF 163B2C F8FAFC"),
    theme(25, "استخوانی و زرشکی", DisplayStyle.CONTRAST, false, "FDF5EA FFFAF3 F3E5E1 1D1B22 5A575A D9D4CF 851932 FFFFFF 502535 F8FAFC"),
    theme(26, "استودیو سبز تیره", DisplayStyle.STUDIO, true, "101A16 182921 274133 F0F8F7 BAC4C2 485750 8CE4AF 10131A 17251D F8FAFC"),
    theme(27, "استودیو آبی تیره", DisplayStyle.STUDIO, true, "111B2B 1D2B42 2D405B F1F7FC BCC4CE 4C586B 9BD0FF 10131A 121C31 F8FAFC"),
    theme(28, "استودیو ارغوانی", DisplayStyle.STUDIO, true, "1C1526 2B2038 413251 F5F4FC C2BFCB 574F63 D8A7FC 10131A 1F182D F8FAFC"),
    theme(29, "استودیو خاکی", DisplayStyle.STUDIO, true, "201B16 2F261F 47392D F6F6F4 C4C2BF 5B544E E7BB8C 10131A 292015 F8FAFC"),
    theme(30, "استودیو اقیانوسی", DisplayStyle.STUDIO, true, "10222A 15323B 214850 EEF8FA B8C6CA 455E65 75DCE0 10131A 101E29 F8FAFC"),
    theme(31, "نیمه‌شب آبی", DisplayStyle.CINEMA, true, "11162B 1D2540 303859 F2F6FC BDC2CD 4C5369 B1BAFF 10131A 0C122A F8FAFC"),
    theme(32, "سبز جنگل", DisplayStyle.CINEMA, true, "111B14 1A2A21 2C4232 F1F8F6 BBC4C1 495750 A5E3A1 10131A 0C1A11 F8FAFC"),
    theme(33, "بادمجانی", DisplayStyle.CINEMA, true, "231827 352338 4C354D F6F5FA C6C0CA 5F5163 E3ADDB 10131A 240F25 F8FAFC"),
    theme(34, "کهربایی تیره", DisplayStyle.CINEMA, true, "221915 31231A 4C3827 F8F6F3 C6C1BD 5D514A FFC780 10131A 2A1B13 F8FAFC"),
    theme(35, "آبی فولادی", DisplayStyle.CINEMA, true, "151D25 212F3B 324552 F1F7FB BDC5CB 4F5B65 A5D5ED 10131A 111F29 F8FAFC"),
    theme(36, "لیمو روی گرافیت", DisplayStyle.NEON, true, "151810 21271A 394225 F5FAF2 C0C5BC 50554A D9F66B 10131A 1A2411 F8FAFC"),
    theme(37, "آبی الکتریکی", DisplayStyle.NEON, true, "0D192B 15253C 223B55 EEF7FC B8C2CC 455366 7ACBFF 10131A 0B1E36 F8FAFC"),
    theme(38, "نعنایی در شب", DisplayStyle.NEON, true, "0C211D 14302A 234B42 EFFAFA B8C8C6 445C58 8BFFE0 10131A 10251F F8FAFC"),
    theme(39, "صورتی شبانه", DisplayStyle.NEON, true, "220F21 331A31 4E2B47 F8F3FA C7BDC8 5E4A5D FF9BD9 10131A 2B1529 F8FAFC"),
    theme(40, "نارنجی روی زغالی", DisplayStyle.NEON, true, "221A15 31251E 4C3728 F8F5F2 C6C1BD 5D534D FFB36C 10131A 201913 F8FAFC"),
    theme(41, "زغال و نقره", DisplayStyle.GRAPHITE, true, "14191B 21282B 384043 F5F8FA C0C4C6 505659 D4E1E3 10131A 171E21 F8FAFC"),
    theme(42, "سنگ و یشمی", DisplayStyle.GRAPHITE, true, "171B1B 242B2A 34413D F1F8F8 BEC5C4 515857 9DD8BF 10131A 182420 F8FAFC"),
    theme(43, "گرافیت و آبی مه‌آلود", DisplayStyle.GRAPHITE, true, "181B24 252B38 384052 F3F7FC C0C4CB 525863 B8CBFE 10131A 171F2E F8FAFC"),
    theme(44, "دودی و مسی", DisplayStyle.GRAPHITE, true, "201B1A 2E2524 473834 F6F5F6 C4C1C2 5A5352 EFB6A1 10131A 251B19 F8FAFC"),
    theme(45, "گرافیت و بنفش ملایم", DisplayStyle.GRAPHITE, true, "1A1920 2B2933 413C4B F5F5FB C2C2C9 57565F D4B8EB 10131A 201D2B F8FAFC"),
    theme(46, "زمردی و طلایی", DisplayStyle.JEWEL, true, "0D231D 14362C 304A38 F6F7F4 BEC7C2 466058 E8CE86 10131A 0E2B23 F8FAFC"),
    theme(47, "یاقوتی و شامپاینی", DisplayStyle.JEWEL, true, "2B1420 3D2030 553742 F7F7F7 C8C1C5 664F5C F8D4B7 10131A 311728 F8FAFC"),
    theme(48, "لاجورد و نقره", DisplayStyle.JEWEL, true, "131C3A 23335B 394970 F4F8FC C0C7D4 515E7E CFDDFF 10131A 162450 F8FAFC"),
    theme(49, "بنفش سلطنتی", DisplayStyle.JEWEL, true, "201433 352551 4A3968 F5F6FC C5C2D1 5F5377 D9C0FF 10131A 241940 F8FAFC"),
    theme(50, "فیروزه و برنز", DisplayStyle.JEWEL, true, "0C272B 183D3E 344F49 F7F6F5 BFC8C7 496666 F1C495 10131A 102F36 F8FAFC"),
)

/**
 * This must stay below displayThemes, because top-level properties initialize in file order and
 * the list would not yet exist if this came first. associateBy keeps the last entry for a repeated
 * id, so a duplicate id would silently hide the earlier theme. With the current unique ids, each
 * of the fifty themes is reachable. The fallback in displayTheme uses getValue, which throws
 * NoSuchElementException if the default id is not a key here. That default must therefore always
 * name a listed theme.
 */
private val themesById = displayThemes.associateBy { it.id }

// Unknown ids fall back to theme 11.
fun displayTheme(id: Int): DisplayTheme = themesById[id] ?: themesById.getValue(SettingsDefaults.DISPLAY_THEME)

// The palette holds ten space-separated hex RGB values, each made fully opaque.
private fun theme(
    id: Int,
    name: String,
    style: DisplayStyle,
    dark: Boolean,
    palette: String,
): DisplayTheme {
    // Tokens come from splitting on single spaces, so a doubled or trailing space yields an empty
    // token and toLong throws NumberFormatException. Each token is parsed as base-16 and OR-ed
    // with an FF alpha byte. For example, 17664C becomes 0x17664C, then 0xFF17664C, which is an
    // opaque ARGB color.
    val colors = palette.split(' ').map { Color(0xFF000000L or it.toLong(16)) }
    // Tokens map to the ten color parameters strictly by position, so reordering a palette string
    // swaps which role each color fills. Fewer than ten tokens throws IndexOutOfBoundsException,
    // and any tokens beyond the tenth are ignored.
    return DisplayTheme(
        id,
        name,
        style,
        dark,
        colors[0],
        colors[1],
        colors[2],
        colors[3],
        colors[4],
        colors[5],
        colors[6],
        colors[7],
        colors[8],
        colors[9],
    )
}
