/*
 * Defines fixed tone-setting data as top-level values and runs no logic: defaults for Comp, Lim
 * and the six-band ParamBand list, the built-in PRESETS catalogue, and three UserPreset entries.
 * Each Preset is built positionally from an id, a display name, an ARGB color Int, SVG path data,
 * a 32-entry FloatArray, six ParamBand entries, a Comp, a Lim and two floats, with mb and clipper
 * passed by name. UserPreset drops the id, color and icon and also names makeup, which is null
 * except in FMHD3. All values are created once, when the file's facade class loads. The
 * FloatArrays stay mutable, so any write to one changes that shared preset for every reader.
 */
package com.evdelix.audiopro

// Tone presets

const val USER_SLOTS = 10

/**
 * Comp receives eight positional values, a Boolean followed by seven floats, and none of them are
 * named. Every preset below must keep this same order so that its numbers land in the same slots.
 * Every Comp in this file passes true first. This default differs from Pop's Comp only in the
 * third, fifth and seventh slots: 2 against 1.5, 0.15 against 0.2, and 1 against 1.5. Flat's Comp
 * has 0 in both its second and sixth slots, where every other entry uses values from -30 to -20
 * and from 4 to 40.
 */
val DEFAULT_COMP = Comp(true, -26f, 2f, 0.03f, 0.15f, 12f, 1f, 0f)
/**
 * Lim receives seven positional values, a Boolean followed by six floats, in the same order every
 * preset uses. Punk, Metal, Rap, Latin, Bass+, Techno and House/EDM pass exactly these values,
 * while Pop differs only in its fourth slot (.002 instead of .001). The third slot is 20
 * everywhere except Flat, which passes 1 there and 0 in its second slot. The last slot is 1 in
 * every built-in preset and 0.5 in all three user presets.
 */
val DEFAULT_LIM = Lim(true, -1f, 20f, 0.001f, 0.1f, 0f, 1f)
/**
 * Holds six entries, all "peaking" with 0 as their third argument, at 100, 500, 1000, 3000, 8000
 * and 15000 in the second slot. Every band list in this file also has exactly six entries, so this
 * default and any preset offer the same number of bands. Flat spells out these same six bands
 * inline rather than referring to this list, so changing one leaves the other as it was. Other
 * presets reuse zero-third-argument peaking bands at 100, 500 or 15000 to fill out their six
 * places.
 */
val DEFAULT_PARAM: List<ParamBand> = listOf(
    ParamBand("peaking", 100f, 0f, 1f),
    ParamBand("peaking", 500f, 0f, 1f),
    ParamBand("peaking", 1000f, 0f, 1f),
    ParamBand("peaking", 3000f, 0f, 1f),
    ParamBand("peaking", 8000f, 0f, 1f),
    ParamBand("peaking", 15000f, 0f, 1f),
)

/**
 * Catalogue order is list order, and presets that share a color value sit next to each other, so
 * that value groups them. Within PRESETS, every highpass or lowpass band takes 0 and .707 as its
 * last two arguments, and every disabled MultiBand is MultiBand(false, 1, 1, 0, 0, 0). The first
 * of the two floats after Lim is always 0f. Flat is the neutral case, with an all-zero array, mb
 * turned off and clipper set to 0.0. Band lists are not sorted by their second argument; for
 * example, Industrial puts 70 after 5500. AM, FM, FM HD and HD2 also repeat identical filter
 * entries.
 */
val PRESETS: List<Preset> = listOf(
    Preset(
        "pop", "Pop", 0xFFFF8A65.toInt(), "M12 3l2.7 5.6 6.1.8-4.5 4.2 1.2 6.1L12 17l-5.5 2.7 1.2-6.1L3.2 9.4l6.1-.8z",
        floatArrayOf(0f,0f,.5f,1f,1f,1f,1f,1f,.5f,.5f,.5f,.5f,.5f,0f,0f,0f,0f,0f,0f,1f,1f,1f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f),
        listOf(ParamBand("peaking",100f,0f,1f),ParamBand("peaking",300f,-.5f,.8f),ParamBand("peaking",4000f,1f,1f),ParamBand("peaking",12000f,1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.5f,.03f,.2f,12f,1.5f,0f),
        Lim(true,-1f,20f,.002f,.1f,0f,1f),
        0f, -1f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "rock", "Rock", 0xFFFF8A65.toInt(), "M13 2L5 14h6l-1 8 9-13h-6z",
        floatArrayOf(0f,0f,0f,.5f,1f,1f,.5f,.5f,.5f,.5f,.5f,.5f,.5f,0f,0f,0f,0f,0f,0f,.5f,.5f,.5f,1f,1f,1f,.5f,.5f,0f,0f,0f,0f,0f),
        listOf(ParamBand("peaking",100f,0f,1f),ParamBand("peaking",315f,-.5f,1.4f),ParamBand("peaking",3500f,1.5f,1f),ParamBand("peaking",10000f,1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.2f,.025f,.2f,10f,1f,-10f),
        Lim(true,-1f,20f,.001f,.1f,1f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "punk", "Punk", 0xFFFF8A65.toInt(), "M4 18l2-10 4 5 2-8 2 8 4-5 2 10z",
        floatArrayOf(0f,0f,0f,0f,0f,.5f,.5f,.5f,0f,0f,-.5f,-.5f,-.5f,0f,0f,0f,0f,0f,.5f,1f,1f,1f,1f,1f,1f,.5f,0f,.5f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",35f,0f,.707f),ParamBand("peaking",350f,-1f,1f),ParamBand("peaking",2200f,.5f,.9f),ParamBand("peaking",4500f,1f,1f),ParamBand("peaking",10000f,.5f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-24f,1.5f,.02f,.15f,8f,1.5f,-10f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "metal", "Metal", 0xFFFF8A65.toInt(), "M12 22c-4 0-7-3-7-7 0-3 2-5 3-7 1 2 2 2 3 2 0-3 1-5 3-7 1 4 5 6 5 12 0 4-3 7-7 7z",
        floatArrayOf(0f,0f,0f,.5f,.5f,.5f,.5f,0f,0f,0f,0f,.5f,.5f,0f,0f,0f,0f,0f,0f,.5f,.5f,1f,1f,1f,1f,.5f,.5f,0f,0f,0f,0f,0f),
        listOf(ParamBand("peaking",100f,0f,1f),ParamBand("peaking",450f,-2f,.9f),ParamBand("peaking",4000f,1.5f,1f),ParamBand("peaking",10000f,1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-24f,1.2f,.02f,.2f,4f,1.5f,-30f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "rap", "Rap", 0xFFFF8A65.toInt(), "M9 3h6v8a3 3 0 0 1-6 0z M6 11a6 6 0 0 0 12 0M12 17v4",
        floatArrayOf(0f,0f,.5f,1f,1f,1f,1f,.5f,.5f,.5f,.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("peaking",100f,0f,1f),ParamBand("peaking",400f,-1f,1f),ParamBand("peaking",3500f,1.5f,1f),ParamBand("peaking",10000f,1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-24f,2f,.02f,.2f,6f,3f,-20f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "rnb", "R&B/Soul", 0xFFFF8A65.toInt(), "M12 20s-7-4.5-7-10a4 4 0 0 1 7-2.5A4 4 0 0 1 19 10c0 5.5-7 10-7 10z",
        floatArrayOf(0f,0f,0f,.5f,1.5f,1.5f,1.5f,1f,.5f,0f,0f,-.5f,-.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,.5f,.5f,.5f,0f,-.5f,-.5f,0f,.5f,.5f,0f),
        listOf(ParamBand("highpass",28f,0f,.707f),ParamBand("peaking",300f,-.5f,1f),ParamBand("peaking",3000f,.5f,1f),ParamBand("peaking",7000f,-1f,1.2f),ParamBand("peaking",13000f,1f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.5f,.03f,.25f,15f,2f,5f),
        Lim(true,-1.5f,20f,.002f,.12f,1f,1f),
        0f, -0.25f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "latin", "Latin", 0xFFFF8A65.toInt(), "M6 5h12l-1.5 14h-9z M6 5c0 1.5 12 1.5 12 0M7 10h10",
        floatArrayOf(0f,0f,.5f,1f,1.5f,1.5f,1f,.5f,.5f,0f,0f,-.5f,-.5f,-.5f,0f,0f,0f,0f,0f,0f,0f,0f,.5f,1f,1f,.5f,0f,.5f,1f,1f,0f,0f),
        listOf(ParamBand("highpass",28f,0f,.707f),ParamBand("peaking",55f,.5f,.9f),ParamBand("peaking",350f,-1f,1f),ParamBand("peaking",3500f,1f,1f),ParamBand("peaking",11000f,.5f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-24f,2f,.02f,.2f,8f,2.5f,-15f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "reggae", "Reggae", 0xFFFF8A65.toInt(), "M5 19c0-8 5-14 15-15 0 10-6 15-14 15 M5 19L14 10",
        floatArrayOf(0f,0f,0f,.5f,1f,1.5f,1.5f,1f,.5f,0f,0f,-.5f,-1f,-1f,-.5f,0f,0f,0f,0f,0f,0f,.5f,0f,.5f,0f,0f,0f,-.5f,-.5f,0f,0f,0f),
        listOf(ParamBand("highpass",30f,0f,.707f),ParamBand("peaking",65f,.5f,.9f),ParamBand("peaking",400f,-1f,1f),ParamBand("peaking",3000f,.5f,1f),ParamBand("peaking",9000f,-1f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.5f,.035f,.25f,18f,2f,10f),
        Lim(true,-1.5f,20f,.004f,.2f,2f,1f),
        0f, 0f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "country", "Country", 0xFFFF8A65.toInt(), "M8 12a4 4 0 1 0 8 0a4 4 0 1 0 -8 0 M12 2v3M12 19v3M2 12h3M19 12h3M5 5l2 2M17 17l2 2M19 5l-2 2M7 17l-2 2",
        floatArrayOf(0f,0f,1f,1f,1f,1f,1f,1f,1f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f,0f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",25f,0f,.707f),ParamBand("peaking",250f,1f,.8f),ParamBand("peaking",3000f,1f,1f),ParamBand("peaking",10000f,.5f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.5f,.03f,.2f,20f,.5f,5f),
        Lim(true,-2f,20f,.005f,.2f,2f,1f),
        0f, -1f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "folk", "Folk", 0xFFFF8A65.toInt(), "M14 4l6 6M12 8l4 4 M4 15.5a4.5 4.5 0 1 0 9 0a4.5 4.5 0 1 0 -9 0 M7.5 15.5a1 1 0 1 0 2 0a1 1 0 1 0 -2 0",
        floatArrayOf(0f,0f,0f,0f,0f,0f,0f,.5f,.5f,0f,-.5f,-.5f,-.5f,0f,0f,0f,0f,0f,0f,0f,0f,.5f,.5f,1f,1f,.5f,0f,.5f,1f,1f,.5f,0f),
        listOf(ParamBand("highpass",30f,0f,.707f),ParamBand("peaking",280f,-1f,1f),ParamBand("peaking",3500f,.5f,1f),ParamBand("peaking",12000f,1f,.8f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f)),
        Comp(true,-30f,1.2f,.05f,.4f,30f,1f,15f),
        Lim(true,-2f,20f,.008f,.3f,3f,1f),
        0f, -0.5f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.1f,
    ),
    Preset(
        "blues", "Blues", 0xFFFF8A65.toInt(), "M4.5 8h15a1.5 1.5 0 0 1 1.5 1.5v5a1.5 1.5 0 0 1 -1.5 1.5h-15a1.5 1.5 0 0 1 -1.5 -1.5v-5a1.5 1.5 0 0 1 1.5 -1.5z M8 8v8M12 8v8M16 8v8",
        floatArrayOf(0f,0f,0f,0f,.5f,1f,1f,1f,1f,.5f,.5f,.5f,0f,.5f,.5f,0f,0f,0f,.5f,0f,0f,.5f,0f,0f,0f,0f,-.5f,-.5f,-.5f,0f,-.5f,0f),
        listOf(ParamBand("highpass",30f,0f,.707f),ParamBand("peaking",250f,1f,.8f),ParamBand("peaking",1500f,.5f,1f),ParamBand("peaking",3500f,.5f,1f),ParamBand("peaking",9000f,-1f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-28f,1.2f,.04f,.3f,24f,1.5f,10f),
        Lim(true,-2f,20f,.005f,.2f,2f,1f),
        0f, -0.25f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.1f,
    ),
    Preset(
        "jazz", "Jazz", 0xFFFF8A65.toInt(), "M9 18V5l10-2v13 M4 18a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0 M14 16a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0",
        floatArrayOf(0f,0f,1f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,1f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",25f,0f,.707f),ParamBand("peaking",300f,1f,.8f),ParamBand("peaking",3500f,1f,1f),ParamBand("peaking",10000f,1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-28f,1.2f,.04f,.3f,30f,.5f,10f),
        Lim(true,-2f,20f,.005f,.2f,2f,1f),
        0f, -0.75f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.1f,
    ),
    Preset(
        "classical", "Classical", 0xFFFF8A65.toInt(), "M12 3c-2 3-2 6 0 9s2 5-1 7 M11 19a2.5 2.5 0 1 0 0 .1 M12 12h0",
        floatArrayOf(0f,0f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,1f,1f,1f,0f,0f,0f,1f,1f,1f,0f),
        listOf(ParamBand("highpass",25f,0f,.707f),ParamBand("peaking",300f,1f,.8f),ParamBand("peaking",3000f,.5f,1f),ParamBand("peaking",12000f,1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-30f,1.2f,.05f,.5f,40f,.5f,20f),
        Lim(true,-3f,20f,.01f,.3f,4f,1f),
        0f, -0.75f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.1f,
    ),
    Preset(
        "bass", "Bass+", 0xFFFF8A65.toInt(), "M4 9v6h4l5 4V5L8 9z M16.5 9a4 4 0 0 1 0 6 M19 6.5a8 8 0 0 1 0 11",
        floatArrayOf(0f,0f,2f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",25f,0f,.707f),ParamBand("peaking",60f,2f,.8f),ParamBand("peaking",100f,1f,1f),ParamBand("peaking",3000f,.5f,1f),ParamBand("peaking",8000f,0f,1f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-24f,1.2f,.025f,.2f,10f,1.5f,-10f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.25f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "warm", "Warm", 0xFFFF8A65.toInt(), "M12 3c3 4 6 6 6 10a6 6 0 0 1-12 0c0-2 1-3 2-4 .5 1.5 1.5 2 2 2 0-3 0-5 2-8z",
        floatArrayOf(0f,0f,.5f,.5f,1f,1f,1f,1.5f,1.5f,1f,1f,1f,1f,1f,0f,0f,.5f,0f,0f,0f,1f,1f,1f,1f,1f,0f,0f,1f,1f,1.5f,2f,-1.5f),
        listOf(ParamBand("highpass",40f,0f,.707f),ParamBand("peaking",250f,1f,.8f),ParamBand("peaking",3000f,1f,1f),ParamBand("peaking",10000f,.5f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.5f,.03f,.2f,20f,0f,5f),
        Lim(true,-1f,20f,.005f,.2f,2f,1f),
        0f, -1f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "flat", "Flat", 0xFFB0BEC5.toInt(), "M3 12h18",
        FloatArray(32) { 0f },
        listOf(ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f),ParamBand("peaking",1000f,0f,1f),ParamBand("peaking",3000f,0f,1f),ParamBand("peaking",8000f,0f,1f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,0f,1f,.03f,.15f,0f,1.5f,0f),
        Lim(true,0f,1f,.001f,.1f,0f,1f),
        0f, 0f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.0f,
    ),
    Preset(
        "industrial", "Industrial", 0xFF66BB6A.toInt(),
        "M10 3h4l.6 2.4 1.7 1 2.4-.7 2 3.5-1.8 1.7v2.2l1.8 1.7-2 3.5-2.4-.7-1.7 1L14 21h-4l-.6-2.4-1.7-1-2.4.7-2-3.5 1.8-1.7v-2.2L3.3 8.8l2-3.5 2.4.7 1.7-1z M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0",
        floatArrayOf(0f,0f,0f,0f,.5f,1f,1f,1f,.5f,0f,0f,-1f,-1.5f,-1.5f,-1f,0f,0f,0f,.5f,.5f,1f,1f,1f,1f,1f,1f,0f,.5f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",32f,0f,.707f),ParamBand("peaking",350f,-1f,1f),ParamBand("peaking",2500f,.5f,.9f),ParamBand("peaking",5500f,.5f,1f),ParamBand("peaking",70f,.5f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-22f,2f,.015f,.15f,6f,2.5f,-20f),
        Lim(true,-1f,20f,.001f,.08f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "techno", "Techno", 0xFF66BB6A.toInt(), "M3 12h3V6h4v12h4V9h4v6h3",
        floatArrayOf(0f,0f,0f,1f,1.5f,1.5f,1f,.5f,0f,0f,-1f,-1.5f,-1f,-.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,.5f,0f,.5f,0f,1f,1.5f,1.5f,1f,0f),
        listOf(ParamBand("highpass",28f,0f,.707f),ParamBand("peaking",55f,.5f,1f),ParamBand("peaking",260f,-1f,1f),ParamBand("peaking",9000f,1f,.8f),ParamBand("peaking",14000f,.5f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-22f,2f,.02f,.12f,6f,2f,-20f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.5f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "synthwave", "Synthwave", 0xFF66BB6A.toInt(), "M5 14a7 7 0 0 1 14 0 M3 18h18M6 21h12",
        floatArrayOf(0f,0f,0f,1f,1.5f,1.5f,1.5f,1f,.5f,0f,0f,-.5f,-1f,-.5f,0f,0f,0f,0f,0f,.5f,.5f,0f,.5f,1f,1f,1f,0f,.5f,1f,1.5f,1.5f,0f),
        listOf(ParamBand("highpass",28f,0f,.707f),ParamBand("peaking",320f,-1f,1f),ParamBand("peaking",4000f,.5f,1f),ParamBand("peaking",12000f,1f,.8f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f)),
        Comp(true,-24f,1.5f,.025f,.2f,12f,1f,0f),
        Lim(true,-1f,20f,.002f,.1f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "house", "House/EDM", 0xFF66BB6A.toInt(), "M5 20V10M10 20V4M15 20V8M20 20V13",
        floatArrayOf(0f,0f,0f,1f,1.5f,1.5f,1f,1f,0f,0f,0f,-1f,-1f,-.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,.5f,.5f,0f,0f,.5f,1f,1f,.5f,0f),
        listOf(ParamBand("highpass",28f,0f,.707f),ParamBand("peaking",300f,-.5f,1f),ParamBand("peaking",11000f,1f,.8f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-23f,1.8f,.02f,.15f,8f,2.5f,-10f),
        Lim(true,-1f,20f,.001f,.1f,0f,1f),
        0f, -0.5f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "dnb", "Drum & Bass", 0xFF66BB6A.toInt(), "M2 12h3l2-7 3 14 3-10 2 5 2-2h5",
        floatArrayOf(0f,0f,0f,1.5f,2f,1.5f,.5f,-.5f,-.5f,-.5f,0f,-1f,-1f,0f,0f,0f,0f,0f,0f,0f,0f,.5f,0f,1f,1f,1f,0f,1f,1.5f,1.5f,1f,0f),
        listOf(ParamBand("highpass",30f,0f,.707f),ParamBand("peaking",120f,-.5f,1f),ParamBand("peaking",4000f,.5f,1f),ParamBand("peaking",11000f,1f,.8f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f)),
        Comp(true,-22f,2f,.012f,.1f,6f,2f,-25f),
        Lim(true,-1f,20f,.001f,.08f,0f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "lofi", "Lo-fi", 0xFF66BB6A.toInt(), "M5 9h11v6a4 4 0 0 1-4 4H9a4 4 0 0 1-4-4z M16 10h2a2 2 0 0 1 0 4h-2M8 4v2M12 4v2",
        floatArrayOf(0f,0f,0f,0f,0f,.5f,1f,1f,1f,1f,.5f,.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,-.5f,0f,-.5f,-1f,-1f,-1.5f,-2f,-2.5f,-3f,-4f,-4f),
        listOf(ParamBand("highpass",40f,0f,.707f),ParamBand("lowpass",12000f,0f,.707f),ParamBand("peaking",200f,.5f,1f),ParamBand("peaking",4500f,-1f,1f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f)),
        Comp(true,-28f,1.5f,.05f,.4f,30f,3f,15f),
        Lim(true,-2f,20f,.008f,.3f,3f,1f),
        0f, 0.75f, mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = 0.1f,
    ),
    Preset(
        "voice", "Voice", 0xFF64B5F6.toInt(), "M4 5h16v11H10l-4 4v-4H4z",
        floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,-1f,-1f,0f,0f,0f,0f,.5f,.5f,.5f,.5f,1f,1f,.5f,.5f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",80f,0f,.707f),ParamBand("peaking",3000f,1.5f,1f),ParamBand("peaking",6000f,.5f,1f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-24f,2f,.03f,.2f,8f,4.5f,0f),
        Lim(true,-1f,20f,.002f,.1f,0f,1f),
        0f, -0.5f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.4f,
    ),
    Preset(
        "podcast", "Podcast", 0xFF64B5F6.toInt(), "M4 14v-2a8 8 0 0 1 16 0v2 M4.5 14h1a1.5 1.5 0 0 1 1.5 1.5v3a1.5 1.5 0 0 1 -1.5 1.5h-1a1.5 1.5 0 0 1 -1.5 -1.5v-3a1.5 1.5 0 0 1 1.5 -1.5z M18.5 14h1a1.5 1.5 0 0 1 1.5 1.5v3a1.5 1.5 0 0 1 -1.5 1.5h-1a1.5 1.5 0 0 1 -1.5 -1.5v-3a1.5 1.5 0 0 1 1.5 -1.5z",
        floatArrayOf(0f,1f,1f,1f,1f,1f,1f,1f,1f,1f,1f,1f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",60f,0f,.707f),ParamBand("peaking",300f,1.5f,.8f),ParamBand("peaking",2000f,1f,1f),ParamBand("peaking",8000f,-1f,.8f),ParamBand("peaking",15000f,0f,1f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-24f,1.5f,.04f,.2f,15f,2.5f,5f),
        Lim(true,-1f,20f,.005f,.15f,1f,1f),
        0f, -0.25f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.4f,
    ),
    Preset(
        "news", "News", 0xFF64B5F6.toInt(), "M6 4h12a2 2 0 0 1 2 2v12a2 2 0 0 1 -2 2h-12a2 2 0 0 1 -2 -2v-12a2 2 0 0 1 2 -2z M8 9h8M8 13h8M8 17h5",
        floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",90f,0f,.707f),ParamBand("peaking",220f,-1.5f,.8f),ParamBand("peaking",3000f,2f,1f),ParamBand("peaking",7000f,-1f,1.2f),ParamBand("lowpass",13000f,0f,.707f),ParamBand("peaking",400f,-.5f,1f)),
        Comp(true,-26f,2.2f,.015f,.25f,12f,6f,0f),
        Lim(true,-2f,20f,.003f,.15f,1f,1f),
        0f, 0.25f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.4f,
    ),
    Preset(
        "movies", "Movies", 0xFFBA68C8.toInt(), "M4.5 8h15a1.5 1.5 0 0 1 1.5 1.5v9a1.5 1.5 0 0 1 -1.5 1.5h-15a1.5 1.5 0 0 1 -1.5 -1.5v-9a1.5 1.5 0 0 1 1.5 -1.5z M3 8l3-5h4l-3 5M10 8l3-5h4l-3 5",
        floatArrayOf(0f,0f,.75f,1.25f,1.5f,1.5f,1.25f,.5f,.25f,0f,0f,0f,-.5f,-.75f,-.5f,0f,0f,0f,0f,0f,0f,0f,.5f,0f,0f,0f,0f,0f,.5f,.75f,.5f,0f),
        listOf(ParamBand("highpass",22f,0f,.707f),ParamBand("peaking",2500f,1.5f,1f),ParamBand("peaking",10000f,.75f,.8f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-28f,1.2f,.04f,.4f,30f,0f,0f),
        Lim(true,-1f,20f,.005f,.25f,2f,1f),
        0f, -0.75f, mb = MultiBand(true, 1, 1, 1.5f, 0f, -1f), clipper = 0.1f,
    ),
    Preset(
        "live", "Live", 0xFFBA68C8.toInt(), "M9.8 12a2.2 2.2 0 1 0 4.4 0a2.2 2.2 0 1 0 -4.4 0 M7 7a7 7 0 0 0 0 10M17 7a7 7 0 0 1 0 10M4 4.5a11 11 0 0 0 0 15M20 4.5a11 11 0 0 1 0 15",
        floatArrayOf(0f,0f,0f,0f,0f,0f,0.25f,0.25f,0f,-0.25f,-0.5f,-0.5f,-0.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0.25f,0.25f,0.25f,0f,0f,0f,0f,0.25f,0f,0f),
        listOf(ParamBand("highpass",38f,0f,.707f),ParamBand("peaking",220f,-0.5f,.8f),ParamBand("peaking",3200f,1f,1f),ParamBand("peaking",6500f,-0.5f,1.2f),ParamBand("peaking",10e3f,0.5f,.8f),ParamBand("peaking",100f,0f,1f)),
        Comp(true,-26f,1.2f,.03f,.35f,20f,2f,0f),
        Lim(true,-1f,20f,.003f,.2f,1f,1f),
        0f, 0f, mb = MultiBand(false, 1, 1, 0.0f, 0f, 0f), clipper = 0.1f,
    ),
    Preset(
        "night", "Night", 0xFFBA68C8.toInt(), "M20 14.5A8.5 8.5 0 0 1 9.5 4a8.5 8.5 0 1 0 10.5 10.5z",
        floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,-1f,-2f,-2f,-3f,-3f,-4f,-5f,-6f,-6f),
        listOf(ParamBand("highpass",50f,0f,.707f),ParamBand("peaking",8000f,-1.5f,1f),ParamBand("peaking",12000f,-1.5f,1f),ParamBand("peaking",100f,0f,1f),ParamBand("peaking",500f,0f,1f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-28f,1.2f,.05f,.4f,40f,.5f,10f),
        Lim(true,-4f,20f,.01f,.3f,4f,1f),
        0f, 0f, mb = MultiBand(true, 1, 1, 2f, 0f, 0f), clipper = 0.15f,
    ),
    Preset(
        "am", "AM", 0xFFFFCA28.toInt(), "M12 21V9 M8 5a6 6 0 0 1 8 0M5.5 2.5a10 10 0 0 1 13 0 M8 21h8",
        floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,-.5f,-.75f,-.75f,-.5f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",190f,0f,.707f),ParamBand("highpass",190f,0f,.707f),ParamBand("lowpass",4200f,0f,.707f),ParamBand("lowpass",4200f,0f,.707f),ParamBand("peaking",1800f,3f,.8f),ParamBand("peaking",700f,1.5f,.8f)),
        Comp(true,-20f,3f,.01f,.12f,6f,5.5f,0f),
        Lim(true,-2f,20f,.002f,.1f,0f,1f),
        0f, 0f, mb = MultiBand(true, 1, 0, 1f, 1f, 0.5f), clipper = 0.1f,
    ),
    Preset(
        "fm", "FM", 0xFFFFCA28.toInt(), "M5 8h14a2 2 0 0 1 2 2v8a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-8a2 2 0 0 1 2 -2z M7 8l9-5 M13.7 14a2.3 2.3 0 1 0 4.6 0a2.3 2.3 0 1 0 -4.6 0 M6 14h4",
        floatArrayOf(0f,0f,0f,0f,0f,.25f,.5f,.5f,.5f,.25f,0f,-.25f,-.5f,-.25f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,.25f,.25f,0f,0f,0f,0f,0f),
        listOf(ParamBand("highpass",40f,0f,.707f),ParamBand("lowpass",15000f,0f,.707f),ParamBand("lowpass",15000f,0f,.707f),ParamBand("peaking",100f,.75f,.9f),ParamBand("peaking",3200f,1.5f,1f),ParamBand("peaking",9000f,1f,.8f)),
        Comp(true,-22f,1.2f,.012f,.15f,10f,1.5f,0f),
        Lim(true,-2f,20f,.001f,.1f,0f,1f),
        0f, 0f, mb = MultiBand(true, 1, 1, 1f, 1f, 0.5f), clipper = 0.1f,
    ),
    Preset(
        "fmhd", "FM HD", 0xFFFFCA28.toInt(), "M5 8h14a2 2 0 0 1 2 2v8a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-8a2 2 0 0 1 2 -2z M7 8l9-5 M6 12.5v3M6 14h3M9 12.5v3M11.5 12.5h1.5a1.5 1.5 0 0 1 0 3h-1.5z",
        floatArrayOf(0f,0f,0f,0f,0f,0f,.5f,.5f,.25f,0f,0f,-.25f,-.5f,-.25f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,.25f,.25f,0f,0f,.5f,0f,0f),
        listOf(ParamBand("lowpass",16500f,0f,.707f),ParamBand("lowpass",16500f,0f,.707f),ParamBand("peaking",100f,.25f,.9f),ParamBand("peaking",3200f,1f,1f),ParamBand("peaking",9000f,.5f,.8f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-20f,1.2f,.012f,.2f,10f,1.5f,0f),
        Lim(true,-2f,20f,.002f,.1f,0f,1f),
        0f, 0f, mb = MultiBand(true, 1, 1, 1f, 1f, 0.5f), clipper = 0.1f,
    ),
    Preset(
        "fmhd2", "HD2", 0xFFFFCA28.toInt(), "M5 8h14a2 2 0 0 1 2 2v8a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-8a2 2 0 0 1 2 -2z M7 8l9-5 M6 12.5v3M6 14h2M8 12.5v3M10 12.5h1a1.2 1.2 0 0 1 0 2.4h-1zM14.5 12.5h2l-2 3h2",
        floatArrayOf(0f,0f,0f,0f,0f,0f,.5f,.5f,.25f,0f,0f,-.25f,-.5f,-.25f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,0f,.25f,.25f,0f,0f,0f,0f,0f),
        listOf(ParamBand("lowpass",11000f,0f,.707f),ParamBand("lowpass",11000f,0f,.707f),ParamBand("peaking",100f,.25f,.9f),ParamBand("peaking",3200f,1f,1f),ParamBand("peaking",7000f,-.5f,.8f),ParamBand("peaking",15000f,0f,1f)),
        Comp(true,-20f,1.2f,.012f,.2f,10f,2.5f,0f),
        Lim(true,-2f,20f,.002f,.1f,0f,1f),
        0f, 0f, mb = MultiBand(true, 1, 1, 1f, 1f, 0.5f), clipper = 0.1f,
    ),
)

// Built-in user presets
val DEFAULT_USER_PRESETS: List<UserPreset> = listOf(
    UserPreset(
        "FM+",
        floatArrayOf(0f,0f,0f,0f,0f,0f,1f,2.5f,1.5f,0f,0f,0f,0f,0f,-1f,0f,-2f,0f,0f,0f,0f,0f,0f,0f,1.5f,0f,0f,0f,0f,0f,0f,0f),
        listOf(
            ParamBand("highpass", 40f, 0f, 0.707f),
            ParamBand("lowpass", 15000f, 0f, 0.707f),
            ParamBand("lowpass", 15000f, 0f, 0.707f),
            ParamBand("peaking", 100f, 1.5f, 0.9f),
            ParamBand("peaking", 3200f, 1.5f, 1f),
            ParamBand("peaking", 9000f, 1f, 0.8f),
        ),
        Comp(true, -22f, 1.7f, 0.03f, 0.2f, 10f, 0.5f, 0f),
        Lim(true, -1f, 20f, 0.001f, 0.1f, 0f, 0.5f), 0f, 0f, makeup = null,
        mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = null,
    ),
    UserPreset(
        "FM HD2+",
        floatArrayOf(0f,0f,0f,0f,0f,0f,2f,4f,2f,0f,0f,0f,0f,0f,0f,0f,-2f,0f,0f,0f,0f,0f,0f,0f,3f,0f,0f,0f,0f,0f,0f,0f),
        listOf(
            ParamBand("lowpass", 11000f, 0f, 0.707f),
            ParamBand("lowpass", 11000f, 0f, 0.707f),
            ParamBand("peaking", 100f, 0.5f, 0.9f),
            ParamBand("peaking", 3200f, 1f, 1f),
            ParamBand("peaking", 7000f, -.5f, 0.8f),
            ParamBand("peaking", 15000f, 0f, 1f),
        ),
        Comp(true, -20f, 1.2f, 0.03f, 0.2f, 10f, 0.5f, 0f),
        Lim(true, -1f, 20f, 0.002f, 0.1f, 0f, 0.5f), 0f, 0f, makeup = null,
        mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = null,
    ),
    UserPreset(
        "FMHD3",
        floatArrayOf(0f,0f,1f,1.5f,2f,2.5f,3.5f,3.5f,2f,0f,0f,0f,0f,0f,0f,0.5f,-2f,1f,0f,0f,0f,0f,0f,1.5f,3f,2f,1f,0f,0f,0f,0f,0f),
        listOf(
            ParamBand("lowpass", 11000f, 0f, 0.707f),
            ParamBand("lowpass", 11000f, 0f, 2.15f),
            ParamBand("peaking", 100f, 0f, 0.1f),
            ParamBand("peaking", 3200f, 1f, 1f),
            ParamBand("peaking", 7000f, -.5f, 0.8f),
            ParamBand("peaking", 15000f, 0f, 1f),
        ),
        Comp(true, -22f, 1.2f, 0.03f, 0.2f, 15f, 0.5f, 30f),
        Lim(true, -1f, 20f, 0.002f, 0.175f, 2f, 0.5f), 0f, 0f,
        makeup = Makeup(4.25f, 2.25f, 0f, 2f, 0f, 1, 2, 1, 0, true),
        mb = MultiBand(true, 1, 1, 0.5f, 0f, -0.5f), clipper = null,
    ),
)
