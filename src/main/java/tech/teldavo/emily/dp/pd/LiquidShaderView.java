/*
 * Renders an animated aurora that fills the whole view, using an AGSL program compiled once into a
 * RuntimeShader and set on a Paint. start() records a start time and requests a draw. Each onDraw
 * then pushes the view size, the elapsed seconds and three RGB colors as uniforms, fills the view
 * with that paint, and posts the next frame, so the animation keeps itself going while the running
 * flag is set. stop() and detaching clear the flag, which ends the loop at the next frame.
 * setColors writes into a shared array that the next frame reads, and the visibility and attach
 * hooks restart frames that lapsed while the view was not drawn.
 */
package tech.teldavo.emily.dp.pd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RuntimeShader;
import android.util.AttributeSet;
import android.view.View;

/**
 * 通用版 AGSL 极光 Shader 视图。
 *
 * <p>使用 drawRect+RuntimeShader 渲染全屏极光背景。
 */
public class LiquidShaderView extends View {

    private static final String TAG = "LiquidShaderView";

    /**
     * AGSL program evaluated once per pixel with fragCoord in view pixels. It maps fragCoord to uv
     * in 0..1, then scales x by width/height so the waves keep their shape; on a 1080x2400 view x
     * spans 0..0.45. Three drifting bands sit near y 0.56, 0.43 and 0.29, with brightness
     * exp(-distance*k), so band 1 at distance 0.05 gives exp(-1.2)≈0.30 before striping. A fourth
     * band near 0.78 adds uColA only. Each of the three bands drops a striped curtain toward
     * larger y, which is lower on screen. Flow layers and a dark blue top-to-bottom gradient are
     * added, and the sum is clamped to 1 with alpha 1.
     */
    private static final String AURORA_SHADER =
            "uniform float2 uSize;" +
            "uniform float uTime;" +
            "uniform float3 uColA;" +
            "uniform float3 uColB;" +
            "uniform float3 uColC;" +

            "half4 main(float2 fragCoord) {" +
            "    float2 uv = fragCoord / uSize;" +

            "    float aspect = uSize.x / max(uSize.y, 1.0);" +
            "    float2 p = uv;" +
            "    p.x *= aspect;" +

            "    float t = uTime;" +

            // 水波式横向扭曲，让极光更像水面上的光带
            "    float waveDistort1 =" +
            "        sin(p.y * 5.0 + t * 0.35) * 0.035;" +

            "    float waveDistort2 =" +
            "        sin(p.y * 11.0 - t * 0.22) * 0.018;" +

            "    float waveDistort3 =" +
            "        cos(p.y * 18.0 + t * 0.16) * 0.008;" +

            "    float xDistort =" +
            "        waveDistort1 +" +
            "        waveDistort2 +" +
            "        waveDistort3;" +

            "    float x = p.x + xDistort;" +

            // =====================
            // 第 1 道高能量极光带：随时间流动飘动
            // =====================
            "    float wave1 =" +
            "        sin(" +
            "            x * 2.10 +" +
            "            sin(x * 1.35 + t * 0.32) * 0.75 +" +
            "            t * 0.42" +
            "        );" +

            "    wave1 =" +
            "        wave1 * 0.105;" +

            "    float wave1b =" +
            "        sin(" +
            "            x * 4.2 -" +
            "            t * 0.25 +" +
            "            sin(x * 2.0 + t * 0.18)" +
            "        );" +

            "    wave1b *= 0.028;" +

            "    float center1 =" +
            "        0.56 +" +
            "        wave1 +" +
            "        wave1b;" +

            "    float distance1 =" +
            "        abs(p.y - center1);" +

            "    float aurora1 =" +
            "        exp(-distance1 * 24.0);" +

            "    float filament1 =" +
            "        sin(" +
            "            x * 17.0 +" +
            "            sin(x * 3.2 + t * 0.45) * 2.4 +" +
            "            p.y * 8.0 -" +
            "            t * 1.15" +
            "        );" +

            "    filament1 =" +
            "        filament1 * 0.5 + 0.5;" +

            "    filament1 =" +
            "        smoothstep(" +
            "            0.18," +
            "            0.82," +
            "            filament1" +
            "        );" +

            "    aurora1 *=" +
            "        0.45 +" +
            "        filament1 * 0.85;" +

            // =====================
            // 第 2 道高能量极光带
            // =====================
            "    float wave2 =" +
            "        sin(" +
            "            x * 1.55 -" +
            "            sin(x * 2.5 - t * 0.27) * 0.6 +" +
            "            t * 0.31" +
            "        );" +

            "    wave2 *= 0.13;" +

            "    float wave2b =" +
            "        cos(" +
            "            x * 3.7 +" +
            "            t * 0.20" +
            "        ) * 0.035;" +

            "    float center2 =" +
            "        0.43 +" +
            "        wave2 +" +
            "        wave2b;" +

            "    float distance2 =" +
            "        abs(p.y - center2);" +

            "    float aurora2 =" +
            "        exp(-distance2 * 28.0);" +

            "    float filament2 =" +
            "        sin(" +
            "            x * 13.0 -" +
            "            sin(x * 2.8 + t * 0.33) * 2.0 +" +
            "            p.y * 10.0 +" +
            "            t * 0.85" +
            "        );" +

            "    filament2 =" +
            "        filament2 * 0.5 + 0.5;" +

            "    filament2 =" +
            "        smoothstep(" +
            "            0.25," +
            "            0.78," +
            "            filament2" +
            "        );" +

            "    aurora2 *=" +
            "        0.40 +" +
            "        filament2 * 0.90;" +

            // =====================
            // 第 3 道微弱背景极光：低强度，作为空气感和层次
            // =====================
            "    float wave3 =" +
            "        cos(" +
            "            x * 2.8 +" +
            "            sin(x * 1.8 + t * 0.22) * 0.55 -" +
            "            t * 0.26" +
            "        );" +

            "    wave3 *= 0.075;" +

            "    float center3 =" +
            "        0.29 +" +
            "        wave3;" +

            "    float distance3 =" +
            "        abs(p.y - center3);" +

            "    float aurora3 =" +
            "        exp(-distance3 * 32.0);" +

            "    float filament3 =" +
            "        cos(" +
            "            x * 21.0 +" +
            "            sin(x * 4.0 - t * 0.38) * 1.6 +" +
            "            p.y * 9.0" +
            "        );" +

            "    filament3 =" +
            "        filament3 * 0.5 + 0.5;" +

            "    filament3 =" +
            "        smoothstep(" +
            "            0.32," +
            "            0.75," +
            "            filament3" +
            "        );" +

            "    aurora3 *=" +
            "        0.30 +" +
            "        filament3 * 0.80;" +

            // =====================
            // 低位辅助光带
            // =====================
            "    float lowerWave =" +
            "        sin(" +
            "            x * 1.8 +" +
            "            sin(x * 1.2 - t * 0.18) * 0.8 +" +
            "            t * 0.20" +
            "        );" +

            "    lowerWave *= 0.10;" +

            "    float lowerCenter =" +
            "        0.78 +" +
            "        lowerWave;" +

            "    float lowerDistance =" +
            "        abs(p.y - lowerCenter);" +

            "    float lowerAurora =" +
            "        exp(-lowerDistance * 30.0);" +

            "    float lowerFilament =" +
            "        sin(" +
            "            x * 10.0 +" +
            "            sin(x * 2.4 + t * 0.25) * 2.0 +" +
            "            t * 0.6" +
            "        );" +

            "    lowerFilament =" +
            "        lowerFilament * 0.5 + 0.5;" +

            "    lowerFilament =" +
            "        smoothstep(" +
            "            0.20," +
            "            0.85," +
            "            lowerFilament" +
            "        );" +

            "    lowerAurora *=" +
            "        0.35 +" +
            "        lowerFilament * 0.75;" +

            // 自动颜色流动：每条带都会在 ColA / ColB / ColC 之间切换
            "    half3 colorA =" +
            "        half3(uColA);" +

            "    half3 colorB =" +
            "        half3(uColB);" +

            "    half3 colorC =" +
            "        half3(uColC);" +

            "    float colorMix1 =" +
            "        sin(x * 0.8 + t * 0.18) * 0.5 + 0.5;" +

            "    half3 layerColor1 =" +
            "        mix(" +
            "            colorA," +
            "            colorB," +
            "            half(colorMix1)" +
            "        );" +

            "    float colorMix2 =" +
            "        cos(x * 0.65 - t * 0.15) * 0.5 + 0.5;" +

            "    half3 layerColor2 =" +
            "        mix(" +
            "            colorB," +
            "            colorC," +
            "            half(colorMix2)" +
            "        );" +

            "    float colorMix3 =" +
            "        sin(x * 0.55 + t * 0.11) * 0.5 + 0.5;" +

            "    half3 layerColor3 =" +
            "        mix(" +
            "            colorC," +
            "            colorA," +
            "            half(colorMix3)" +
            "        );" +

            // 限制每条极光带的提亮强度，避免冲白
            "    half3 aurora =" +
            "        layerColor1 * half(aurora1 * 0.95) +" +
            "        layerColor2 * half(aurora2 * 0.72) +" +
            "        layerColor3 * half(aurora3 * 0.52);" +

            // =====================
            // 极光垂幕层：从已有极光带向下垂落，从亮到暗 + 条纹 + 波动
            // =====================

            // 从 center1 开始向下 0.028 开始。
            "    float curtainBase1 =" +
            "        center1 + 0.028;" +

            "    float drop1 =" +
            "        p.y - curtainBase1;" +

            "    float below1 =" +
            "        max(drop1, 0.0);" +

            // 垂幕长度，可按喜好调。
            "    float curtainLength1 =" +
            "        0.62;" +

            // 从上到下从亮变暗。
            "    float curtainFade1 =" +
            "        1.0 -" +
            "        smoothstep(" +
            "            0.0," +
            "            curtainLength1," +
            "            below1" +
            "        );" +

            // 靠近光带起点时开始出现。
            "    float curtainStart1 =" +
            "        smoothstep(" +
            "            -0.018," +
            "            0.028," +
            "            drop1" +
            "        );" +

            // 大波动：整条垂幕外形起伏。
            "    float curtainLargeWave1 =" +
            "        sin(" +
            "            x * 5.0 +" +
            "            sin(x * 1.45 + t * 0.22) * 3.2 +" +
            "            t * 0.32 +" +
            "            below1 * 2.2" +
            "        );" +

            "    curtainLargeWave1 =" +
            "        curtainLargeWave1 * 0.5 + 0.5;" +

            // 细条纹褶皱：水平高频纹理。
            "    float curtainFold1 =" +
            "        sin(" +
            "            x * 32.0 +" +
            "            sin(x * 3.5 + t * 0.20) * 4.0 +" +
            "            below1 * 11.0 -" +
            "            t * 0.55" +
            "        );" +

            "    curtainFold1 =" +
            "        curtainFold1 * 0.5 + 0.5;" +

            // 第二层高频条纹，让竖向不是单调抖动。
            "    float curtainFold1b =" +
            "        cos(" +
            "            x * 67.0 -" +
            "            below1 * 16.0 +" +
            "            sin(x * 5.0 - t * 0.16) * 2.5" +
            "        );" +

            "    curtainFold1b =" +
            "        curtainFold1b * 0.5 + 0.5;" +

            // 组合“横向细条纹 + 动态推进”。
            "    float curtainTexture1 =" +
            "        0.32 +" +
            "        curtainFold1 * 0.45 +" +
            "        curtainFold1b * 0.23;" +

            "    curtainTexture1 *=" +
            "        0.60 +" +
            "        curtainLargeWave1 * 0.65;" +

            // 从亮向暗下落，并加上条纹纹理。
            "    float curtainGlow1 =" +
            "        exp(-below1 * 2.35) *" +
            "        curtainFade1 *" +
            "        curtainStart1;" +

            "    float curtain1 =" +
            "        curtainGlow1 *" +
            "        curtainTexture1;" +

            // 第二条垂幕：跟第二道极光带联动。
            "    float curtainBase2 =" +
            "        center2 + 0.032;" +

            "    float drop2 =" +
            "        p.y - curtainBase2;" +

            "    float below2 =" +
            "        max(drop2, 0.0);" +

            "    float curtainLength2 =" +
            "        0.56;" +

            "    float curtainFade2 =" +
            "        1.0 -" +
            "        smoothstep(" +
            "            0.0," +
            "            curtainLength2," +
            "            below2" +
            "        );" +

            "    float curtainStart2 =" +
            "        smoothstep(" +
            "            -0.018," +
            "            0.032," +
            "            drop2" +
            "        );" +

            // 第二条垂幕大波动。
            "    float curtainLargeWave2 =" +
            "        cos(" +
            "            x * 4.2 -" +
            "            sin(x * 1.8 - t * 0.18) * 3.0 +" +
            "            t * 0.25 +" +
            "            below2 * 2.8" +
            "        );" +

            "    curtainLargeWave2 =" +
            "        curtainLargeWave2 * 0.5 + 0.5;" +

            // 第二条垂幕细条纹。
            "    float curtainFold2 =" +
            "        sin(" +
            "            x * 28.0 +" +
            "            sin(x * 3.0 + t * 0.25) * 3.5 -" +
            "            below2 * 13.0 +" +
            "            t * 0.42" +
            "        );" +

            "    curtainFold2 =" +
            "        curtainFold2 * 0.5 + 0.5;" +

            "    float curtainFold2b =" +
            "        cos(" +
            "            x * 61.0 +" +
            "            below2 * 18.0 +" +
            "            sin(x * 4.5 + t * 0.15) * 2.0" +
            "        );" +

            "    curtainFold2b =" +
            "        curtainFold2b * 0.5 + 0.5;" +

            "    float curtainTexture2 =" +
            "        0.28 +" +
            "        curtainFold2 * 0.48 +" +
            "        curtainFold2b * 0.22;" +

            "    curtainTexture2 *=" +
            "        0.58 +" +
            "        curtainLargeWave2 * 0.70;" +

            "    float curtainGlow2 =" +
            "        exp(-below2 * 2.15) *" +
            "        curtainFade2 *" +
            "        curtainStart2;" +

            "    float curtain2 =" +
            "        curtainGlow2 *" +
            "        curtainTexture2;" +

            // 第三条垂幕：跟背景微弱光带联动。
            "    float curtainBase3 =" +
            "        center3 + 0.026;" +

            "    float drop3 =" +
            "        p.y - curtainBase3;" +

            "    float below3 =" +
            "        max(drop3, 0.0);" +

            "    float curtainLength3 =" +
            "        0.50;" +

            "    float curtainFade3 =" +
            "        1.0 -" +
            "        smoothstep(" +
            "            0.0," +
            "            curtainLength3," +
            "            below3" +
            "        );" +

            "    float curtainStart3 =" +
            "        smoothstep(" +
            "            -0.015," +
            "            0.026," +
            "            drop3" +
            "        );" +

            "    float curtainWave3 =" +
            "        sin(" +
            "            x * 4.8 +" +
            "            sin(x * 1.7 + t * 0.20) * 2.8 +" +
            "            below3 * 3.0 -" +
            "            t * 0.30" +
            "        );" +

            "    curtainWave3 =" +
            "        curtainWave3 * 0.5 + 0.5;" +

            "    float curtainFold3 =" +
            "        cos(" +
            "            x * 35.0 +" +
            "            sin(x * 3.7 - t * 0.20) * 3.0 +" +
            "            below3 * 12.0" +
            "        );" +

            "    curtainFold3 =" +
            "        curtainFold3 * 0.5 + 0.5;" +

            "    float curtainFold3b =" +
            "        sin(" +
            "            x * 72.0 -" +
            "            below3 * 17.0 +" +
            "            t * 0.35" +
            "        );" +

            "    curtainFold3b =" +
            "        curtainFold3b * 0.5 + 0.5;" +

            "    float curtainTexture3 =" +
            "        0.25 +" +
            "        curtainFold3 * 0.45 +" +
            "        curtainFold3b * 0.20;" +

            "    curtainTexture3 *=" +
            "        0.55 +" +
            "        curtainWave3 * 0.60;" +

            "    float curtainGlow3 =" +
            "        exp(-below3 * 2.0) *" +
            "        curtainFade3 *" +
            "        curtainStart3;" +

            "    float curtain3 =" +
            "        curtainGlow3 *" +
            "        curtainTexture3;" +

            // 垂幕颜色取自已有极光颜色。
            "    half3 curtainColor1 =" +
            "        mix(" +
            "            layerColor1," +
            "            layerColor2," +
            "            half(0.28)" +
            "        );" +

            "    half3 curtainColor2 =" +
            "        mix(" +
            "            layerColor2," +
            "            layerColor3," +
            "            half(0.32)" +
            "        );" +

            "    half3 curtainColor3 =" +
            "        mix(" +
            "            layerColor3," +
            "            layerColor1," +
            "            half(0.20)" +
            "        );" +

            "    aurora +=" +
            "        curtainColor1 *" +
            "        half(curtain1 * 0.72);" +

            "    aurora +=" +
            "        curtainColor2 *" +
            "        half(curtain2 * 0.50);" +

            "    aurora +=" +
            "        curtainColor3 *" +
            "        half(curtain3 * 0.34);" +

            // 三条垂幕累计形成弱泛光，避免下方完全断开。
            "    float curtainAmbient =" +
            "        curtain1 * 0.22 +" +
            "        curtain2 * 0.16 +" +
            "        curtain3 * 0.10;" +

            "    aurora +=" +
            "        (colorA + colorB) *" +
            "        half(curtainAmbient * 0.045);" +

            // 低位辅助极光只少量提亮。
            "    aurora +=" +
            "        colorA *" +
            "        half(lowerAurora * 0.30);" +

            // =====================
            // 整体辉光：跟随三道极光带的强度
            // =====================
            "    float glowAmount =" +
            "        smoothstep(" +
            "            0.0," +
            "            0.8," +
            "            aurora1 +" +
            "            aurora2 * 0.65 +" +
            "            aurora3 * 0.35" +
            "        );" +

            // 增加一点点辉光，但不要太强
            "    aurora +=" +
            "        (colorA + colorB) *" +
            "        half(glowAmount * 0.08);" +

            // =====================
            // 背景：深空黑蓝
            // =====================
            "    half3 background =" +
            "        half3(" +
            "            0.002," +
            "            0.006," +
            "            0.018" +
            "        );" +

            // 顶部背景留一点深蓝空气感
            "    float skyGradient =" +
            "        1.0 - uv.y;" +

            "    background +=" +
            "        half3(" +
            "            0.002," +
            "            0.006," +
            "            0.025" +
            "        ) * half(skyGradient);" +

            // =====================
            // 环境辉光：避免背景绝对黑
            // =====================
            "    float ambientWave =" +
            "        sin(" +
            "            x * 1.15 +" +
            "            sin(p.y * 4.0 + t * 0.15) * 0.7 +" +
            "            t * 0.12" +
            "        ) * 0.5 + 0.5;" +

            "    float ambientVertical =" +
            "        sin(" +
            "            p.y * 4.5 +" +
            "            x * 0.65 -" +
            "            t * 0.10" +
            "        ) * 0.5 + 0.5;" +

            "    float ambient =" +
            "        ambientWave * 0.55 +" +
            "        ambientVertical * 0.45;" +

            "    background +=" +
            "        colorA *" +
            "        half(ambient * 0.020);" +

            // =====================
            // 全屏自然极光流动层：上下不规则波动 + 竖向纹理 + 变色块
            // =====================

            // 第一层：斜向自然波，避免和极光带完全平行。
            "    float fullWaveA =" +
            "        sin(" +
            "            p.y * 4.20 +" +
            "            x * 1.75 +" +
            "            sin(p.y * 2.20 + t * 0.24) * 2.10 +" +
            "            t * 0.32" +
            "        );" +

            // 第二层：反向斜波，制造交叉流动。
            "    float fullWaveB =" +
            "        cos(" +
            "            p.y * 7.80 -" +
            "            x * 1.25 +" +
            "            sin(x * 1.35 - t * 0.18) * 2.40 -" +
            "            t * 0.25" +
            "        );" +

            // 第三层：更细的斜向纹理。
            "    float fullWaveC =" +
            "        sin(" +
            "            p.y * 13.50 +" +
            "            x * 2.80 +" +
            "            cos(p.y * 3.50 + t * 0.20) * 1.80 +" +
            "            t * 0.46" +
            "        );" +

            // 第四层：高频细节纹理。
            "    float fullWaveD =" +
            "        cos(" +
            "            p.y * 20.0 -" +
            "            x * 3.60 +" +
            "            sin(x * 2.10 + t * 0.16) * 2.60 -" +
            "            t * 0.62" +
            "        );" +

            "    float fullField =" +
            "        fullWaveA * 0.38 +" +
            "        fullWaveB * 0.28 +" +
            "        fullWaveC * 0.20 +" +
            "        fullWaveD * 0.14;" +

            "    fullField =" +
            "        fullField * 0.5 + 0.5;" +

            "    fullField =" +
            "        smoothstep(0.05, 0.95, fullField);" +

            // 第五层：全屏垂幕纹理。
            "    float curtainField1 =" +
            "        sin(" +
            "            x * 5.50 +" +
            "            p.y * 3.20 +" +
            "            sin(x * 1.45 + t * 0.23) * 2.80 +" +
            "            t * 0.30" +
            "        ) * 0.5 + 0.5;" +

            "    float curtainField2 =" +
            "        cos(" +
            "            x * 9.20 -" +
            "            p.y * 5.70 +" +
            "            sin(p.y * 2.80 - t * 0.19) * 2.20 -" +
            "            t * 0.42" +
            "        ) * 0.5 + 0.5;" +

            "    float curtainField3 =" +
            "        sin(" +
            "            x * 15.0 +" +
            "            p.y * 8.50 +" +
            "            cos(x * 2.20 + t * 0.14) * 2.50 +" +
            "            t * 0.55" +
            "        ) * 0.5 + 0.5;" +

            "    float fullCurtain =" +
            "        curtainField1 * 0.46 +" +
            "        curtainField2 * 0.34 +" +
            "        curtainField3 * 0.20;" +

            "    fullCurtain =" +
            "        smoothstep(0.08, 0.92, fullCurtain);" +

            // 第六层：上下两个方向的流动。
            "    float topFlow =" +
            "        sin(" +
            "            x * 2.10 +" +
            "            p.y * 9.0 +" +
            "            t * 0.52" +
            "        ) * 0.5 + 0.5;" +

            "    float bottomFlow =" +
            "        cos(" +
            "            x * 2.70 -" +
            "            p.y * 10.0 -" +
            "            t * 0.44" +
            "        ) * 0.5 + 0.5;" +

            "    float fullMotion =" +
            "        fullField * 0.48 +" +
            "        fullCurtain * 0.30 +" +
            "        topFlow * 0.11 +" +
            "        bottomFlow * 0.11;" +

            // 流动亮度适中，不要压过极光带。
            "    float fullIntensity =" +
            "        0.035 + fullMotion * 0.115;" +

            // 第七层：颜色随自然流动在三种颜色之间切换。
            "    float fullColorA =" +
            "        sin(" +
            "            x * 0.62 +" +
            "            p.y * 2.60 +" +
            "            t * 0.12" +
            "        ) * 0.5 + 0.5;" +

            "    float fullColorB =" +
            "        cos(" +
            "            x * 0.48 -" +
            "            p.y * 3.40 -" +
            "            t * 0.10" +
            "        ) * 0.5 + 0.5;" +

            "    half3 fullColorGreenBlue =" +
            "        mix(" +
            "            colorA," +
            "            colorB," +
            "            half(fullColorA)" +
            "        );" +

            "    half3 fullColorBluePurple =" +
            "        mix(" +
            "            colorB," +
            "            colorC," +
            "            half(fullColorB)" +
            "        );" +

            "    half3 fullAuroraColor =" +
            "        mix(" +
            "            fullColorGreenBlue," +
            "            fullColorBluePurple," +
            "            half(fullCurtain)" +
            "        );" +

            "    aurora +=" +
            "        fullAuroraColor * half(fullIntensity);" +

            // 缓慢呼吸级大光晕。
            "    float globalGlow =" +
            "        sin(" +
            "            x * 3.10 +" +
            "            p.y * 6.50 +" +
            "            sin(p.y * 2.0 + t * 0.21) * 2.0 -" +
            "            t * 0.36" +
            "        ) * 0.5 + 0.5;" +

            "    globalGlow =" +
            "        smoothstep(0.10, 0.90, globalGlow);" +

            "    aurora +=" +
            "        mix(colorA, colorB, half(globalGlow)) *" +
            "        half(0.012 + globalGlow * 0.028);" +

            // =====================
            // 最终合成
            // =====================
            "    half3 finalColor =" +
            "        background +" +
            "        aurora;" +

            // 限制最大亮度
            "    finalColor =" +
            "        min(" +
            "            finalColor," +
            "            half3(1.0)" +
            "        );" +

            "    return half4(" +
            "        finalColor," +
            "        1.0" +
            "    );" +
            "}";

    /**
     * Compiled program shared by every frame; it stays null when compiling fails, and onDraw then
     * draws nothing.
     */
    private RuntimeShader shader;
    /**
     * Carries the shader, so the single drawRect in onDraw is shaded per pixel by the AGSL program
     * rather than filled with a flat color.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Wall-clock milliseconds taken when start() turns the animation on; the shader time is the
     * seconds elapsed since this moment.
     */
    private long startTime = 0;
    /**
     * Gates both drawing and the frame loop: onDraw returns early and stops re-posting itself as
     * soon as this is false.
     */
    private boolean running = false;

    /** 3个极光颜色 (RGB 0~1)，可动态切换 */
    private final float[] colors = {
        0.05f, 0.95f, 0.60f,  // ColA 薄荷绿蓝
        0.10f, 0.40f, 1.00f,  // ColB 电光蓝
        0.55f, 0.15f, 1.00f,  // ColC 朦胧紫白
    };

    /**
     * Every constructor only forwards to the matching View constructor and then runs init, so
     * shader setup is the same whether the view is created in code or inflated from XML.
     */
    public LiquidShaderView(Context context) {
        super(context);
        init();
    }

    public LiquidShaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiquidShaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs once per instance from the constructors; start() still has to be called before anything
     * is drawn.
     */
    private void init() {
        // Renders the view into a hardware layer, so the shader paint is drawn on the GPU path.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        try {
            // Parses and compiles the AGSL source; a syntax or platform failure throws here, and
            // catching Throwable rather than Exception also covers linkage errors.
            shader = new RuntimeShader(AURORA_SHADER);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            // Dithering reduces visible banding in the smooth dark gradients the shader produces.
            paint.setDither(true);
            paint.setFilterBitmap(true);
        } catch (Throwable ignored) {
            // A null shader turns the view into a blank one: onDraw returns before drawing and
            // never schedules frames.
            shader = null;
        }
    }

    /**
     * 设置极光的3个颜色 (RGB 0~1)，可动态切换。
     * @param colorsArr 数组长度为9: [R1,G1,B1, R2,G2,B2, R3,G3,B3]
     */
    public void setColors(float[] colorsArr) {
        // A null array or one shorter than 9 is ignored and keeps the current colors; a longer
        // array is accepted and only its first 9 values are read.
        if (colorsArr == null || colorsArr.length < 9) return;
        for (int i = 0; i < 9; i++) {
            float v = colorsArr[i];
            // Non-finite inputs become mid-gray 0.5 and everything else is clamped into 0..1; for
            // example {1.4, -0.2, NaN} become {1.0, 0.0, 0.5}. Out-of-range colors would otherwise
            // push the sum past the shader's final clamp and wash out to white.
            if (Float.isNaN(v) || Float.isInfinite(v)) v = 0.5f;
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;
            // Writes in place into the array onDraw reads, so the new colors take effect on the
            // next frame with no shader rebuild.
            colors[i] = v;
        }
        // Requests a redraw, but onDraw draws only while running, so a stopped view shows the new
        // colors only after start().
        invalidate();
    }

    public void start() {
        // Calling start() twice does nothing the second time, so the clock is not reset and the
        // animation does not jump back to t = 0.
        if (running) return;
        running = true;
        // New time origin; after stop() and start() the animation begins again from t = 0 rather
        // than resuming.
        startTime = System.currentTimeMillis();
        // Kicks off the first frame; from then on each onDraw posts the next one.
        invalidate();
    }

    public void stop() {
        // Only clears the flag; the frame already posted then returns early without drawing or
        // re-posting, which ends the loop.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes frames only when the flag is already set, for example when start() was called
        // before the view was attached.
        if (running) invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching stops the loop, so a view that is detached and attached again stays idle until
        // start() is called, which also restarts the clock.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A view that is not visible is not drawn, so the self-posting chain in onDraw can lapse
        // while hidden; invalidating here restarts it once the view shows again.
        if (visibility == VISIBLE && running) invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Same restart as for view visibility, but triggered when the whole window becomes visible
        // again.
        if (visibility == VISIBLE && running) invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips zero sizes that occur before layout; the shader itself also divides by max(height,
        // 1) for its aspect ratio.
        if (shader != null && w > 0 && h > 0) {
            try {
                // Early size push; onDraw sets uSize again each frame from getWidth and getHeight,
                // so a failure here is harmless and is ignored.
                shader.setFloatUniform("uSize", w, h);
            } catch (Throwable ignored) {
            }
        }
        // Redraws at the new size; the content only appears if running.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn and no frame is posted when the shader failed to compile or the
        // animation is stopped, so the view shows only its background.
        if (shader == null || !running) return;

        int w = getWidth();
        int h = getHeight();
        // Before layout the size can be 0; rather than drawing, the loop keeps polling every frame
        // until a real size arrives.
        if (w <= 0 || h <= 0) {
            if (running) postInvalidateOnAnimation();
            return;
        }

        try {
            // fragCoord is in view pixels, so uv = fragCoord / uSize only spans 0..1 when this
            // matches the size of the rectangle drawn below.
            shader.setFloatUniform("uSize", w, h);

            // Elapsed seconds as a float; for example 2500 ms after start gives t = 2.5, and every
            // wave phase in the shader advances as a multiple of t.
            float t = (System.currentTimeMillis() - startTime) / 1000f;
            // Any non-finite time falls back to 0 so the shader never receives NaN or infinity.
            if (Float.isNaN(t) || Float.isInfinite(t)) t = 0f;
            shader.setFloatUniform("uTime", t);

            // Indices 0-2, 3-5 and 6-8 of the color array feed uColA, uColB and uColC, the same
            // layout setColors expects.
            shader.setFloatUniform("uColA", colors[0], colors[1], colors[2]);
            shader.setFloatUniform("uColB", colors[3], colors[4], colors[5]);
            shader.setFloatUniform("uColC", colors[6], colors[7], colors[8]);

            // One rectangle covering the view; the shader runs for every pixel inside it,
            // producing the whole frame.
            canvas.drawRect(0, 0, w, h, paint);
        } catch (Throwable ignored) {
        }

        // Schedules the next frame for the next display refresh, so the animation runs at display
        // rate until running becomes false.
        if (running) postInvalidateOnAnimation();
    }
}
