// Stand-in for the TSC command builder of the label-printer maker's SDK, which no registry serves.
// Each member builds one TSPL command line, ended by CR LF, in the charset last set; nothing is sent.
package net.posprinter.utils

import java.nio.charset.Charset

object DataForSendToPrinterTSC {
    private var charset: Charset = Charset.defaultCharset()

    fun setCharsetName(charsetName: String) {
        charset = Charset.forName(charsetName)
    }

    fun sizeBymm(width: Double, height: Double) = command("SIZE $width mm,$height mm")

    fun gapBymm(m: Double, n: Double) = command("GAP $m mm,$n mm")

    fun cls() = command("CLS")

    fun barCode(
        x: Int, y: Int, codeType: String, height: Int, readable: Int,
        rotation: Int, narrow: Int, wide: Int, content: String
    ) = command("BARCODE $x,$y,\"$codeType\",$height,$readable,$rotation,$narrow,$wide,\"$content\"")

    fun bar(x: Int, y: Int, width: Int, height: Int) = command("BAR $x,$y,$width,$height")

    fun text(
        x: Int, y: Int, font: String, rotation: Int,
        xMultiplication: Int, yMultiplication: Int, content: String
    ) = command("TEXT $x,$y,\"$font\",$rotation,$xMultiplication,$yMultiplication,\"$content\"")

    fun print(copies: Int) = command("PRINT $copies")

    private fun command(line: String): ByteArray = "$line\r\n".toByteArray(charset)
}
