package unnamed;

import de.elsato.safe.Safe;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class FileImportThread extends Thread {
    private Display display;
    private Safe safe;
    private String fileName;
    
    public FileImportThread(Display display, Safe safe, String fileName) {
        this.display = display;
        this.safe = safe;
        this.fileName = fileName;
    }
    
    public final void run() {
        try {
            FileConnection fc = (FileConnection)Connector.open("file:///" +
                    fileName);
            
            if(!fc.exists()) {
                Alert al = new Alert("Safe -  Предупреждение",
                        "Файл не существует. Пожалуйста выберите другое имя " +
                        "файла и повторите.", null, AlertType.WARNING);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al);
            }
            
            if(!fc.canRead()) {
                Alert al = new Alert("Safe -  Предупреждение",
                        "Файл не читаемый. Пожалуйста выберите другое имя " +
                        "файла и повторите.", null, AlertType.WARNING);
                al.setTimeout(Alert.FOREVER);
                display.setCurrent(al);
                return;
            }
            
            CatalogReader cr = new CatalogReader();
            Vector items = cr.parseStream(fc.openInputStream());
            for(int i = 0; i < items.size(); i++) {
                SafeEntry se = (SafeEntry)items.elementAt(i);
                safe.saveRawRecord(se);
            }
            
            fc.close();
            
            safe.refreshList();

            Alert al = new Alert("Safe - Инфо", "Импорт закончен.", null,
                AlertType.INFO);
            al.setTimeout(1500);
            safe.showAlert(al);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            System.out.println(ioe.getMessage());
            Alert al = new Alert("Safe - Ошибка", "Ошибка при вызове к " +
                    "файлу. Импорт не закончен." + ioe.getMessage() + "...",
                    null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        } catch(SecurityException se) {
            System.out.println(se.getMessage());
            Alert al = new Alert("Safe - Ошибка", "Ошибка, при получении " +
                    "доступа к файлу из-за исключения безопасности." + 
                    se.getMessage() + "...", null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        } catch(CatalogFormatException cfe) {
            cfe.printStackTrace();
            System.out.println(cfe.getMessage());
            Alert al = new Alert("Safe - Ошибка", "Ошибка, при анализе файла. " +
                    "Импорт не закончен." + cfe.getMessage() + "...", null,
                    AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        }
    }
}
