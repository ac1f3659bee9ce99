/*
 * Builds TSC label-printer commands from an XML label template, adding byte arrays to a
 * caller-supplied list in the same order as the template's Formatting, Barcode and Text elements.
 * parseAndPrint reads the file, passes it through checkForUtf8BOMAndDiscardIfAny and walks the
 * pull parser's events one by one. For parameter values, substituteValues swaps a parameter name
 * for an entry from the caller's values list. Positions and sizes come from element attributes,
 * scaled to whole numbers before each DataForSendToPrinterTSC call.
 */
package ru.obvonex.xmlparser

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import net.posprinter.utils.DataForSendToPrinterTSC
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XmlParser {
    fun parseAndPrint(
        path: String,
        template: String,
        values: ArrayList<String>,
        list: ArrayList<ByteArray>
    ) {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()


        val file = File(path + template)
        // Read whole and closed at once, so no file handle outlives the call, even when it throws.
        // Drops a leading UTF-8 BOM so the parser's first character is the document's own.
        val stream = checkForUtf8BOMAndDiscardIfAny(ByteArrayInputStream(file.readBytes()))

        // InputStreamReader without a charset argument decodes with the platform default charset.
        xpp.setInput(InputStreamReader(stream))

        // The charset name is set on DataForSendToPrinterTSC itself, not on this call, and is set
        // before any command is built.
        DataForSendToPrinterTSC.setCharsetName("866")


        // Only START_TAG events are matched, and every other event just moves on through next() at
        // the loop's end. Commands therefore come out in element order, so anything placed before
        // Formatting lands ahead of its size and clear commands.
        while (xpp.eventType != XmlPullParser.END_DOCUMENT) {
            if (xpp.eventType == XmlPullParser.START_TAG
                && xpp.name == "Formatting"){
                // Formatting adds three commands in this order: label size from Width and Height,
                // a zero gap, then cls.
                list.add(
                    DataForSendToPrinterTSC.sizeBymm(
                        xpp.getAttributeValue(null, "Width").toDouble(),
                        xpp.getAttributeValue(null, "Height").toDouble()
                    )
                )

                list.add(DataForSendToPrinterTSC.gapBymm(0.0, 0.0))
                list.add(DataForSendToPrinterTSC.cls())
            }


            if (xpp.eventType == XmlPullParser.START_TAG
                && xpp.name == "Barcode"
            ) {
                // Value is always looked up as a parameter name here, so a name substituteValues
                // doesn't know gives an empty barcode content.
                val content = substituteValues(xpp.getAttributeValue(null, "Value").toString(), values)
                // Left and Top are multiplied by 8 and Height by 5: with Left=5, Top=3 and
                // Height=10 the barcode gets x=40, y=24 and height 50. The other numeric arguments
                // are passed unchanged.
                list.add(
                    DataForSendToPrinterTSC.barCode(
                        xpp.getAttributeValue(null, "Left").toInt() *8,
                       xpp.getAttributeValue(null, "Top").toInt() *8,
                        xpp.getAttributeValue(null, "Type"),
                        xpp.getAttributeValue(null, "Height").toInt()*5,
                        2,
                        0,2,2,
                        content
                    )
                )
            }

            if (xpp.eventType == XmlPullParser.START_TAG
                && xpp.name == "Text"
            ) {


                // Parameter text comes from values through substituteValues, and any other
                // TypeFill, or none, uses Value as written.
                var text = ""

                if (xpp.getAttributeValue(null, "TypeFill") == "Parameter") {
                    text = substituteValues(xpp.getAttributeValue(null, "Value").toString(), values)
                } else {
                    text = xpp.getAttributeValue(null, "Value").toString()
                }


                // Center ignores Left. With Width=40, FontSize=10 and a 4-character text, x = 160
                // - 32 - 2*12 = 104, and odd lengths round down. Right gives 320 - 32 - 4*(10+2) =
                // 240.
                var x: Int = 0
                when (xpp.getAttributeValue(null, "Align")) {

                    "Center" -> x =
                        xpp.getAttributeValue(null, "Width").toInt()/2*8 - 32 - (text.length/2)*(xpp.getAttributeValue(null, "FontSize").toInt() + 2)

                    "Right" -> x =
                        xpp.getAttributeValue(null, "Width").toInt() *8 - 32 - (text.length)*(xpp.getAttributeValue(null, "FontSize").toInt() + 2)
                    else -> x =  xpp.getAttributeValue(null, "Left").toInt()*8
                }

                // Bold, Bold Underline and Bold Strikeout pick the bold font file, and every other
                // style, including a missing one, keeps the regular file.
                var fonts : String = "ROBOTOSR.TTF"

                when (xpp.getAttributeValue(null, "FontStyle")) {
                    "Bold", "Bold Underline", "Bold Strikeout" -> fonts = "ROBOTO-B.TTF"
                }

                // Each line is a 3-dot bar laid over the text's baseline y, which is (Top +
                // Height/4)*8. With Top=5, Height=20, FontSize=10 that is 80, so an underline sits
                // at 110 and a strikeout at 90. For a 4-character text the bar width is 4*(10+2) =
                // 48.
                when (xpp.getAttributeValue(null, "FontStyle")) {

                    "Underline", "Bold Underline" -> {
                        list.add(
                            DataForSendToPrinterTSC.bar(
                                x,
                                (xpp.getAttributeValue(null, "Top").toInt() + xpp.getAttributeValue(null, "Height").toInt()/4)*8+xpp.getAttributeValue(null, "FontSize").toInt()*3,
                                (text.length)*(xpp.getAttributeValue(null, "FontSize").toInt() + 2),
                                3
                            )
                        )
                    }

                    "Strikeout", "Bold Strikeout" -> {
                        list.add(
                            DataForSendToPrinterTSC.bar(
                                x,
                                (xpp.getAttributeValue(null, "Top").toInt() + xpp.getAttributeValue(null, "Height").toInt()/4)*8+xpp.getAttributeValue(null, "FontSize").toInt(),
                                (text.length)*(xpp.getAttributeValue(null, "FontSize").toInt() + 2),

                                3
                            )
                        )
                    }
                }


                // For Parameter text, an empty result from an unknown name adds no text command.
                // The underline or strikeout bar from the check above is still added, with width 0
                // because text.length is 0.
                if (xpp.getAttributeValue(null, "TypeFill") == "Parameter") {
                    if (text != "")
                        list.add(
                            DataForSendToPrinterTSC.text(

                                x,
                                (xpp.getAttributeValue(null, "Top").toInt() + xpp.getAttributeValue(null, "Height").toInt()/4)*8,
                                fonts,
                             /*fontRotation*/   0,
                                /*fontHorizontal*/xpp.getAttributeValue(null, "FontSize").toInt(),
                                /*fontVertical*/   xpp.getAttributeValue(null, "FontSize").toInt(),
                                text
                            )
                        )
                } else {
                    // Bar widths in this branch use the length of the raw Value attribute, which
                    // matches text.length here because text was copied from Value.
                    when (xpp.getAttributeValue(null, "FontStyle")
                    ) {
                        "Underline", "Bold Underline" -> {
                            list.add(
                                DataForSendToPrinterTSC.bar(
                                    x,
                                    (xpp.getAttributeValue(null, "Top").toInt() + xpp.getAttributeValue(null, "Height").toInt()/4)*8+xpp.getAttributeValue(null, "FontSize").toInt()*3,
                                    (xpp.getAttributeValue(null, "Value").length)*(xpp.getAttributeValue(null, "FontSize").toInt() + 2),

                                    3
                                )
                            )
                        }

                        "Strikeout", "Bold Strikeout" -> {
                            list.add(
                                DataForSendToPrinterTSC.bar(
                                    x,
                                    (xpp.getAttributeValue(null, "Top").toInt() + xpp.getAttributeValue(null, "Height").toInt()/4)*8+xpp.getAttributeValue(null, "FontSize").toInt(),
                                    (xpp.getAttributeValue(null, "Value").length)*(xpp.getAttributeValue(null, "FontSize").toInt() + 2),

                                    3
                                )
                            )
                        }
                    }

                    // Literal text is always added, even when Value is empty.
                    list.add(
                        DataForSendToPrinterTSC.text(

                            x,
                            (xpp.getAttributeValue(null, "Top").toInt() + xpp.getAttributeValue(null, "Height").toInt()/4)*8,
                            fonts,
                            /*fontRotation*/   0,
                            /*fontHorizontal*/xpp.getAttributeValue(null, "FontSize").toInt(),
                            /*fontVertical*/   xpp.getAttributeValue(null, "FontSize").toInt(),
                            xpp.getAttributeValue(null, "Value").toString()
                        )
                    )
                }
            }
            // The parser advances even after a matched element, and the loop ends once
            // END_DOCUMENT is reached.
            xpp.next()
        }
    }

    // Skips a leading UTF-8 byte order mark, if present
    private fun checkForUtf8BOMAndDiscardIfAny(inputStream: InputStream): InputStream {
        // A pushback capacity of 3 lets all three probed bytes be unread in a single call.
        val pushbackInputStream = PushbackInputStream(BufferedInputStream(inputStream), 3)
        val bom = ByteArray(3)
        // On an empty stream read returns -1 and the stream is returned as it is. Otherwise the
        // bytes go back to the stream unless they are EF BB BF.
        return if (pushbackInputStream.read(bom) != -1) {
            if (!(bom[0] == 0xEF.toByte() && bom[1] == 0xBB.toByte() && bom[2] == 0xBF.toByte())) {
                pushbackInputStream.unread(bom)
            }
            pushbackInputStream
        } else {
            pushbackInputStream
        }
    }

    // Maps a template parameter name to its position in the values list
    private fun substituteValues(xmlParametr: String, xmlArray:ArrayList<String>): String {
        // Цена is index 0 and Номенклатура is index 1, so the order differs from how the cases are
        // listed. values must be long enough for every name that is used: СтараяЦена needs at
        // least 8 entries, or ArrayList throws IndexOutOfBoundsException. Any name not listed
        // gives an empty string.
        return when (xmlParametr) {
            "Номенклатура" -> xmlArray[1]
            "Цена" -> xmlArray[0]
            "Характеристика" -> xmlArray[2]
            "ЕдиницаИзмерения" -> xmlArray[3]
            "Штрихкод" -> xmlArray[4]
            "Организация" -> xmlArray[5]
            "ДатаЦены" -> xmlArray[6]
            "СтараяЦена" -> xmlArray[7]
            else -> ""
        }
    }

}
