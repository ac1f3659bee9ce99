/*
 * Tests XmlParser.parseAndPrint by writing a label template into a temporary folder, parsing it
 * against fixed values and comparing each emitted command, read back as text, with the expected
 * TSPL line. Most Text elements come from one helper, so they share position and size. The
 * expected lines show that template order is kept, that field names pick values by position, and
 * that failures throw after earlier commands were already appended.
 */
package ru.obvonex.xmlparser

import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import org.junit.jupiter.api.io.TempDir

class XmlParserTest {
    @TempDir
    lateinit var dir: File

    /**
     * The tests expect Цена, Номенклатура, Характеристика and Штрихкод to read the first, second,
     * third and fifth entries.
     */
    private val values = arrayListOf("199.90", "Сыр", "", "шт", "4600000000017")

    private fun parse(xml: String, list: ArrayList<ByteArray> = ArrayList()): List<String> {
        File(dir, "label.xml").writeText(xml)
        XmlParser.parseAndPrint(dir.path + File.separator, "label.xml", values, list)
        // Decoding as IBM866 lets Cyrillic match only if the parser encoded in that charset; the
        // CR LF ending each command is stripped.
        return list.map { String(it, Charset.forName("IBM866")).removeSuffix("\r\n") }
    }

    private fun text(value: String, align: String = "Left", style: String = "Regular", fill: String = "Fixed") =
        """<Text TypeFill="$fill" Value="$value" Left="2" Top="5" Height="20" Width="40" FontSize="10" Align="$align" FontStyle="$style"/>"""

    @Test
    fun `formatting gives size, gap and cls where the tag stands`() {
        val lines = parse("<Label>${text("A")}<Formatting Width=\"58\" Height=\"40\"/></Label>")
        // Formatting comes second in the template, so its three commands follow the text line
        // instead of leading it.
        assertEquals(listOf("TEXT 16,80,\"ROBOTOSR.TTF\",0,10,10,\"A\"", "SIZE 58.0 mm,40.0 mm", "GAP 0.0 mm,0.0 mm", "CLS"), lines)
    }

    @Test
    fun `barcode is scaled and takes its content from values`() {
        val lines = parse("""<Label><Barcode Value="Штрихкод" Type="EAN13" Left="10" Top="3" Height="12"/>
            <Barcode Value="Артикул" Type="128" Left="1" Top="2" Height="3"/></Label>""")
        // The empty Артикул value still yields a barcode, with empty content.
        assertEquals(listOf("BARCODE 80,24,\"EAN13\",60,2,0,2,2,\"4600000000017\"", "BARCODE 8,16,\"128\",15,2,0,2,2,\"\""), lines)
    }

    @Test
    fun `fixed text is placed by its alignment and keeps its Cyrillic`() {
        val lines = parse("<Label>${text("Сыр")}${text("Сыр", "Center", "Bold")}${text("Сыр", "Right")}</Label>")
        // All three share Left 2 and Width 40; only x changes with alignment: 16, 116 and 252.
        assertEquals(listOf(
            "TEXT 16,80,\"ROBOTOSR.TTF\",0,10,10,\"Сыр\"",
            "TEXT 116,80,\"ROBOTO-B.TTF\",0,10,10,\"Сыр\"",
            "TEXT 252,80,\"ROBOTOSR.TTF\",0,10,10,\"Сыр\""), lines)
    }

    @Test
    fun `parameter text prints the value of its name and nothing when it is empty`() {
        val lines = parse("<Label>${text("Цена", fill = "Parameter")}${text("Номенклатура", fill = "Parameter")}" +
            "${text("Характеристика", fill = "Parameter")}</Label>")
        // Характеристика maps to the empty third value, so it yields no line at all.
        assertEquals(listOf("TEXT 16,80,\"ROBOTOSR.TTF\",0,10,10,\"199.90\"", "TEXT 16,80,\"ROBOTOSR.TTF\",0,10,10,\"Сыр\""), lines)
    }

    @Test
    fun `underline and strikeout add a bar under or through the text`() {
        val lines = parse("<Label>${text("Номенклатура", style = "Underline", fill = "Parameter")}" +
            "${text("Номенклатура", style = "Bold Strikeout", fill = "Parameter")}</Label>")
        // Each bar comes before its text: underline at y 110, strikeout at y 90.
        assertEquals(listOf(
            "BAR 16,110,36,3", "TEXT 16,80,\"ROBOTOSR.TTF\",0,10,10,\"Сыр\"",
            "BAR 16,90,36,3", "TEXT 16,80,\"ROBOTO-B.TTF\",0,10,10,\"Сыр\""), lines)
    }

    @Test
    fun `a leading byte order mark is skipped`() {
        val xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Label>${text("Сыр")}</Label>"
        // writeText stores UTF-8, so the leading U+FEFF becomes a three-byte mark at the start of
        // the file.
        assertEquals(parse(xml), parse("\uFEFF" + xml))
    }

    @Test
    fun `errors throw and end the parse`() {
        val list = ArrayList<ByteArray>()
        assertFailsWith<NullPointerException> {
            parse("<Label><Formatting Width=\"58\" Height=\"40\"/><Barcode Value=\"Штрихкод\" Type=\"EAN13\" Top=\"3\" Height=\"12\"/>${text("A")}</Label>", list = list)
        }
        // The barcode has no Left; the three Formatting commands were appended before the failure
        // and stay in the list.
        assertEquals(3, list.size)
        // Only Width holds 40, so it becomes "4 cm", which cannot be read as a number.
        assertFailsWith<NumberFormatException> { parse("<Label>${text("A", "Center").replace("40", "4 cm")}</Label>") }
        // Lists the targets of this process's open descriptors through /proc, so the check needs
        // Linux; links that cannot be read are dropped.
        val openFiles = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
        // After the failed parse, the template file must not still be open.
        assertFalse(File(dir, "label.xml").toPath().toRealPath() in openFiles)
        assertFailsWith<IndexOutOfBoundsException> { parse("<Label>${text("Организация", fill = "Parameter")}</Label>") }
        assertFailsWith<FileNotFoundException> {
            XmlParser.parseAndPrint(dir.path + File.separator, "none.xml", values, ArrayList())
        }
    }
}
