// The caller's part: builds the label's commands, adds PRINT 1 and writes their bytes to standard
// output as they would go to the printer. Arguments: folder (ending in a separator), template, values.
import net.posprinter.utils.DataForSendToPrinterTSC
import ru.obvonex.xmlparser.XmlParser

fun main(args: Array<String>) {
    val commands = ArrayList<ByteArray>()
    XmlParser.parseAndPrint(args[0], args[1], ArrayList(args.drop(2)), commands)
    commands.add(DataForSendToPrinterTSC.print(1))
    commands.forEach { System.out.write(it) }
    System.out.flush()
}
