/*
 * Holds a fixed list of post-prayer phrases; each entry pairs Arabic text with a Latin
 * transliteration, a repetition count and a source label, and nothing here changes at runtime.
 */
package com.melsavo.os

/**
 * The post-prayer adhkar. Every item carries its hadith SOURCE and the
 * number of repetitions.
 */
object Azkar {

    /**
     * times is the repetition count for one phrase; in the list below it is 1, 3 or 33.
     */
    class Item(val arabic: String, val latin: String, val times: Int, val source: String)

    /**
     * The order is kept as listed: the three 33-count phrases plus the final single one make 100
     * repetitions, which the last source label refers to.
     */
    val afterPrayer: List<Item> = listOf(
        Item("أَسْتَغْفِرُ اللَّهَ", "Astaghfirullah", 3, "Sahih Muslim 591"),
        Item("اللَّهُمَّ أَنْتَ السَّلاَمُ وَمِنْكَ السَّلاَمُ تَبَارَكْتَ ذَا الْجَلاَلِ وَالإِكْرَامِ",
             "Allahumma antas-salam wa minkas-salam, tabarakta dhal-jalali wal-ikram",
             1, "Sahih Muslim 591"),
        Item("سُبْحَانَ اللَّهِ", "SubhanAllah", 33, "Sahih Muslim 597"),
        Item("الْحَمْدُ لِلَّهِ", "Alhamdulillah", 33, "Sahih Muslim 597"),
        Item("اللَّهُ أَكْبَرُ", "Allahu Akbar", 33, "Sahih Muslim 597"),
        Item("لاَ إِلَهَ إِلاَّ اللَّهُ وَحْدَهُ لاَ شَرِيكَ لَهُ لَهُ الْمُلْكُ وَلَهُ الْحَمْدُ وَهُوَ عَلَى كُلِّ شَىْءٍ قَدِيرٌ",
             "La ilaha illallahu wahdahu la sharika lah, lahul-mulku wa lahul-hamd, wa huwa ala kulli shayin qadir",
             1, "Sahih Muslim 597 (completes the hundred)"),
    )
}
