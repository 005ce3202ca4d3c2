/*
 * Manages a catalog's local search files in a folder under the app's external files directory,
 * named after the catalog description. The download methods start a fetch through
 * CatalogActivity.downloadFile only when the target file is missing or empty and its URL is not
 * already in the catalog's in-progress list. loadIndexFile then parses the downloaded index into
 * the catalog's SQLite table. loadGetTextFile and loadPdfTextContent read the script file and the
 * per-page text files back as strings.
 */
package fr.alnelin.catalog;

import fr.alnelin.catalog.objects.Catalog;
import fr.alnelin.catalog.objects.SearchItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class ManageIndexFile {

    private static final String TAG = "ManageIndexFile";
    private  File mfolder;

    public ManageIndexFile(Catalog catalog){
        // The directory is created here, so every later path built from mfolder has an existing
        // parent; mkdirs does nothing when the directory already exists.
        mfolder = new File(catalog.getContext().getExternalFilesDir(null) + "/" + catalog.getCatalogInfo().getCatalogDesc());
        mfolder.mkdirs();
    }

    public boolean downloadIndexFile(Catalog catalog, String url_index){
        try {
            String from = url_index;
            String to = mfolder.getAbsolutePath() + "/" + catalog.getCatalogInfo().getIndexName();
            File f = new File(mfolder.getAbsolutePath(), catalog.getCatalogInfo().getIndexName());

            // Files that already hold data and URLs that are already being fetched are skipped, so
            // repeated calls do not start duplicate downloads.
            if (!f.isFile() || f.length() <= 0){
                if(!catalog.getInProgress().contains(from)) {
                    CatalogActivity.downloadFile(f, mfolder.getAbsolutePath(), catalog, from, to);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return false;
            } catch (Exception e1){
                e1.printStackTrace();
            }
        }

        // Also true when nothing was downloaded; false comes only from an exception thrown inside
        // the try block.
        return true;
    }

    public boolean downloadGetTextFile(Catalog catalog, String urlGetText){
        try {
            String from = urlGetText;
            String to = mfolder.getAbsolutePath()+"/getText.js";
            File f = new File(mfolder.getAbsolutePath(), "getText.js");

            if (!f.isFile() || f.length() <= 0) {
                if(!catalog.getInProgress().contains(from)) {
                    CatalogActivity.downloadFile(f, mfolder.getAbsolutePath(), catalog, from, to);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                return false;
            } catch (Exception e1){
                e1.printStackTrace();
            }
        }

        return true;
    }

    public boolean downloadPdfTextContent(Catalog catalog, String urlPdfTextContent, int nrPage) {
        boolean success = true;
        try {
            // Page numbers are padded to four digits, so page 7 is fetched from urlPdfTextContent
            // + "0007.txt" and saved as 0007.txt.
            String formatedNrPage = String.format(Locale.US, "%04d", nrPage);
            String from = urlPdfTextContent + formatedNrPage + ".txt";
            File to = new File(mfolder, formatedNrPage + ".txt");

            if (!to.isFile() || to.length() <= 0){
                if(!catalog.getInProgress().contains(from)) {
                    CatalogActivity.downloadFile(to, mfolder.getAbsolutePath(), catalog, from, to.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Rebuilds the search table from the index file. All rows are deleted, then one row per line
     * is inserted, in a single transaction. Every row gets the same firstPage, pagesNr and offset.
     */
    public void loadIndexFile(Catalog catalog, int firstPage, int pagesNr, int offset){
        // The database and its table are named after the catalog description with hyphens removed,
        // so "cat-2015" becomes "cat2015".
        DBConnector dbConnector = new DBConnector(catalog.getContext(), catalog.getCatalogInfo().getCatalogDesc().replace("-", ""));
        dbConnector.open();

        // The old rows go inside the transaction, so a file that fails part way keeps them.
        dbConnector.database.beginTransaction();
        dbConnector.deleteAllSearchItems();
        BufferedReader br = null;

        try {
            File indexFile = new File(mfolder, catalog.getCatalogInfo().getIndexName());
            br = new BufferedReader(new FileReader(indexFile));
            // The first line is read and discarded as a header.
            br.readLine();
            String s1 = "\"";
            String s2 = " \\| ";

            while (br.ready()) {
                String tmp = br.readLine();

                // Each line keeps the text between its first two double quotes and then splits it
                // on " | ". For example, x "chat | 12,14 | chats" gives word "chat", pages "12,14"
                // and plural "chats". A line with no quote throws, which leaves the transaction
                // unmarked.
                String line =  tmp.split(s1)[1];
                String[] bloc =  line.split(s2);

                if(bloc.length>2) {
                    dbConnector.insertSearchItem(new SearchItem(bloc[0], bloc[1], bloc[2],firstPage,pagesNr,offset));
                }
                else {
                    // With only two fields, the plural is stored as an empty string.
                    dbConnector.insertSearchItem(new SearchItem(bloc[0], bloc[1], "",firstPage,pagesNr,offset));
                }
            }
            dbConnector.database.setTransactionSuccessful();
        } catch (Exception e){
            try {if (br != null) br.close();} catch (IOException e0) {e0.printStackTrace();}
            e.printStackTrace();
        }
        // The delete and the inserts are committed only if setTransactionSuccessful was reached;
        // otherwise they are rolled back together.
        dbConnector.database.endTransaction();
        dbConnector.close();
        try {if (br != null) br.close();} catch (IOException e0) {e0.printStackTrace();}
        dbConnector = new DBConnector(catalog.getContext(), catalog.getCatalogInfo().getCatalogDesc().replace("-",""));
        dbConnector.open();
        dbConnector.close();
    }

    public String loadGetTextFile(){
        // Lines are joined with no separator. If the file is missing or cannot be read, whatever
        // was read so far is returned, which may be "".
        String getText = "";
        try {
            File getTextFile = new File(mfolder, "getText.js");

            BufferedReader br = new BufferedReader(new FileReader(getTextFile));

            while (br.ready()) {
                String line = br.readLine();
                getText += line;
            }
            br.close();
        } catch (Exception e){
            e.printStackTrace();
        }
        return getText;
    }

    public String loadPdfTextContent(int nrPage) {
        String pdfTextContent = "";
        try {
            String formatedNrPage = String.format(Locale.US, "%04d", nrPage);
            File f = new File(mfolder, formatedNrPage + ".txt");
            BufferedReader br = new BufferedReader(new FileReader(f));
            while (br.ready()) {
                String line = br.readLine();
                // Each line is prefixed by a space, so the result starts with a space unless the
                // file is empty.
                pdfTextContent += " " + line;
            }
            br.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return pdfTextContent;
    }

    public static String getTag() {
        return TAG;
    }
}
