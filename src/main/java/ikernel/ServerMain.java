/*
 * Runs a line-based TCP command server: the constructor loads the configuration, builds the shared
 * IKernelApp held in the static i, opens a command socket on the configured port and a second
 * socket one port higher, then hands every accepted connection to its own ServerThread. Each
 * thread reads one command per line, passes it to processMessage, and replies with a line count
 * followed by the reply text; after replying it acts on on, off, restart, quit and shutdown.
 * processMessage reads tags, groups and rule files from i.Conf and i.db and edits the stored
 * configuration through Configuration. The receivefile command starts a FileReceiver on the second
 * socket and polls it until the upload is read and its hash checked.
 */
package ikernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Time;
import java.util.StringTokenizer;

/**
 * The static fields version and i are shared by every connection thread, and the instance fields
 * configuration, comando and tss are also reached by all threads, since every ServerThread and
 * FileReceiver is an inner class of the single ServerMain built by main.
 */
public class ServerMain {

    // Quada vez que o servidor é inicializado ele carrega as configurações e cria a instancia i
    static String version; // Armazena as versão atual do software
    static IKernelApp i; // Armazena a instancia de IKernelApp

    private Configuration configuration; // Armazena as confugurações do sistema
    /**
     * Set by processMessage to the first token of each command and read when a command throws, to
     * name it in the failure reply; being one field for all threads, it holds the last command
     * parsed by any connection.
     */
    private String comando = ""; // Último comando recebido
    /**
     * Second listening socket on the command port plus one; in this class only FileReceiver
     * accepts from it, for uploads started by receivefile.
     */
    ServerSocket tss;

    // Construtor da classe
    public ServerMain() {
        configuration = new Configuration(); // Cria objeto para armazenar as configuraçãoes
        // version is static, so every ServerThread reads it for its greeting and the VERSION
        // command returns it.
        version = configuration.version; // Seta a versão

        // The ports are read from i.Conf, so the IKernelApp must exist before the sockets below
        // are opened.
        i = new IKernelApp(); // Inicializa a ultima configuração

        try {
            // Seta objetos para processar o comando
            ServerSocket ss = new ServerSocket(i.Conf.port);
            // For example, with port 5000 commands use 5000 and uploads use 5001; if either bind
            // fails the catch below logs it and no client is ever served.
            tss = new ServerSocket(i.Conf.port + 1);
            while (true) {
                // accept blocks until a client connects; the ServerThread constructor starts the
                // thread itself, so the loop goes straight back to waiting and only leaves through
                // an exception.
                new ServerThread(ss.accept());
            }
        } catch (Exception e) {
            // Reached only when binding or accepting throws; the accept loop stops, while threads
            // already started keep running.
            Logger.Log(e.toString());
        }
    }

    // Classe de tratamento dos comandos enviados
    private class ServerThread extends Thread {
        private final Socket socket; // Armazena o socket que receberá o comando

        public ServerThread(Socket socket) {
            this.socket = socket; // Recebe o socket que receberá o comando
            // Starting here means that creating the object is enough to begin serving that client.
            start();
        }

        // Metodo RUN da classe
        public void run() {
            // Loop flag: 0 keeps reading commands, 1 is set only by quit and leads to closing the
            // socket.
            int cond = 0;
            try {

                // PrintWriter envia as respostas ao cliente
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                // BufferedReader lê os comandos enviados pelo cliente
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // println adds its own line break after the \r\n, so the greeting is followed by
                // an empty line.
                out.println("SIMPO Version " + version + " here ...\r\n");
                //Enquanto a condição não for 1, executa o processamento do comando 
                while (cond == 0) {
                    String inputLine; // Recebe o comando enviado
                    inputLine = in.readLine();
                    // O cliente fechou a conexão sem enviar quit
                    if (inputLine == null) break;
                    // O comando é tratado através do método processMessage

                    String outputLine;
                    try {
                        // Commands whose arguments are read without checking, such as EDIT with
                        // fewer than four tokens, throw NoSuchElementException, and a non-numeric
                        // count in receivefile throws NumberFormatException; both end up in the
                        // failure reply below instead of closing the connection.
                        outputLine = processMessage(inputLine);
                    } catch (Exception e) {
                        // Um comando que falha, como um com argumentos a menos, recebe o erro como resposta
                        outputLine = "... Command " + comando + " failed: " + e;
                    }
                    // The count tells the client how many lines to read next. Example:
                    // "a=1\nb=2\n" splits into 2 elements because split drops trailing empty
                    // strings, so 2 is sent; an empty reply still counts as 1. Replies built with
                    // \r\n are split on \n alone, so each \r stays at its line end.
                    String[] lines = outputLine.split("\n");
                    int nlines = lines.length;
                    out.println(nlines);
                    out.println(outputLine);
                    // These actions run after the reply is written and compare the whole raw line
                    // case-sensitively, so "OFF" or "quit " with a trailing space gets the reply
                    // from processMessage but does not trigger the action.
                    if (inputLine.equals("off")) {
                        i.Shutdown();
                    }
                    if (inputLine.equals("on")) {
                        // Unlike restart, this replaces the instance without calling Shutdown on
                        // the previous one.
                        i = new IKernelApp();
                    }
                    if (inputLine.equals("restart")) {
                        restartIkernelApp();
                    }
                    // Caso a mensagem seja quit, ou shutdown encerra esta thread de execução
                    if (inputLine.equals("quit")) {
                        cond = 1;
                    }
                    if (inputLine.equals("shutdown")) {
                        i.Shutdown();
                        // The reply is already flushed, because the PrintWriter was created with
                        // autoflush and println flushes; exit then ends the whole JVM and every
                        // other connection.
                        System.exit(0);
                    }
                }
                socket.close();
            } catch (Throwable t) {
                // Any error, including a dropped client, ends this thread after a best-effort
                // close whose own failure is ignored.
                try { socket.close(); } catch (IOException e) { }
            }
        }

    }

    /**
     * Reads one upload from tss on its own thread and reports through volatile fields: ready turns
     * true when it finishes or fails, and result is 0 for nothing checked, 1 for a hash mismatch
     * and 2 for a match. The requesting thread polls getReady, then reads the result and the text,
     * each getter clearing its field.
     */
    private class FileReceiver extends Thread {
        String file = "";
        volatile boolean ready = false;
        /**
         * Expected number of lines and expected String.hashCode of the rebuilt text, both taken
         * from the receivefile arguments.
         */
        int nlines = 0;
        int hash = 0;
        volatile int result = 0;
        public FileReceiver(int nnlines, int nhash) {
            nlines = nnlines;
            hash = nhash;
            start();
        }

        // Metodo RUN da classe
        public void run() {
            Socket socket=null;
            try {
                // Blocks until a client connects to the upload port; the command thread is
                // meanwhile polling without having replied, so the client has to open this second
                // connection right after sending receivefile, without waiting for an answer.
                socket = tss.accept();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(socket.getInputStream()));
                StringBuffer s = new StringBuffer("");
                ready = false;
                String inputLine; // Recebe uma linha do arquivo
                // Reads exactly nlines lines, however many the client sends.
                for (int n = 0;n < nlines; n++) {
                    // Aguarda até haver dados disponíveis
                    while(in.ready()==false);
                    inputLine = in.readLine();

                    // Each line is rejoined with \r\n, the last one included, so the client's hash
                    // must be computed over that form: lines "a" and "b" give "a\r\nb\r\n".
                    s.append(inputLine+"\r\n");
                }
                while(in.ready()) in.readLine(); // Flush até o fim do arquivo

                // Lines beyond nlines that are already buffered were discarded by the drain loop
                // above and are not part of the file.
                file = s.toString();
                // A mismatch keeps the received text for the error message and prints it to
                // standard output; a match sets result 2, which lets the caller write it to disk.
                if (file.hashCode()!=hash) {
                    result = 1;
                    System.out.println(file);
                }
                else result = 2;
                // ready is written after file and result, so a poller that sees true through this
                // volatile write also sees both values.
                ready = true;
                in.close();
                socket.close();
            } catch (Throwable t) {
                System.out.println(t.getStackTrace());
                // On failure ready is still set so the poller stops waiting; result keeps what it
                // had, 0 when the failure came before the hash check, which the caller reports as
                // no file received.
                ready = true;
            }
        }
        public boolean getReady() { return ready; }
        /**
         * Each getter returns its value and resets it, so a second call gives "" or 0.
         */
        public String getFile() { String s=file; file=""; return s; }
        public int getTransferResult() { int i = result; result=0; return i; }
    }

    // Método de processamento do comando
    public String processMessage(String input) {

        // The input is split on whitespace; the first token chooses the command ignoring case and
        // the following tokens are its arguments, read in order with nextToken. Every branch
        // appends to out, and the text is returned to ServerThread, which counts its lines.
        String inputLine;
        StringBuffer out = new StringBuffer("");
        StringTokenizer st = new StringTokenizer(input);
        if (!st.hasMoreTokens()) {
            // Reached for an empty line or one with only whitespace.
            inputLine = "... No recognized command";
            return inputLine;
        }
        String command = st.nextToken();
        this.comando = command;
        // Default reply, used only by the final else for a command no branch matches.
        inputLine = "... Cannot understand " + command;


        if (command.equalsIgnoreCase("GETDBTAG")) {
            if (st.hasMoreTokens()) {
                String label = st.nextToken();
                // Every DB tag with this label is appended, so duplicate labels give their values
                // joined with no separator.
                for (Tag t : i.Conf.ListofTags) {
                    if (t.getLabel().equals(label)) {
                        if (i.Conf.isDB(t)) {
                            out.append(t.getValue());

                        }
                    }
                }
                // An empty buffer after the scan, whether from no match or from a matching tag
                // whose value prints as nothing, gives the error text.
                if (out.toString().equals("")) out.append("... Argument is not a valid DB tag");
            } else {
                out.append("... Command GETDBTAG needs an argument");
            }
        } else if (command.equalsIgnoreCase("GETDBTAGS")) {
            for (Tag t : i.Conf.ListofTags) {
                if (i.Conf.isDB(t)) {
                    // GETDBTAGS ends lines with \n while the list commands use \r\n; the line
                    // count sent to the client comes from splitting on \n either way.
                    out.append(t.getLabel() + "=" + t.getValue() + "\n");
                }
            }
        } else if (command.equalsIgnoreCase("LISTDBTAGS")) {
            for (Tag t : i.Conf.ListofTags) {
                if (i.Conf.isDB(t)) {
                    out.append(t.getLabel() + "\r\n");
                }
            }
        } else if (command.equalsIgnoreCase("FAILURES")) {
            if (st.hasMoreTokens()) {
                String label = st.nextToken();
                // Without an argument FAILURES replies with empty text.
                String s = i.db.getFailureHistoric(label);
                out.append(s);
            }
        } else if (command.equalsIgnoreCase("haveelements")) {
            // The argument is read without checking, so a bare haveelements goes to the failure
            // reply.
            out.append(i.Conf.HaveElements(st.nextToken(),i.db));
        } else if (command.equalsIgnoreCase("SaveConfig")) {
            configuration.saveConfig();
            out.append("Arquivo de Configuração Salvo com Sucesso. ");
        } else if (command.equalsIgnoreCase("getConfigs")) {
            out.append(configuration.getConfigs());
        } else if (command.equalsIgnoreCase("DeleteConfig")) {
            configuration.deleteConfig(st.nextToken());
            out.append(" ");
        } else if (command.equalsIgnoreCase("ChangeConfig")) {
            configuration.changeConfig(st.nextToken());
            out.append(" ");
        } else if (command.equalsIgnoreCase("EDIT")) {
            // EDIT needs four tokens, passed in order to editItem; tokens after the fourth are
            // ignored.
            if (configuration.editItem(st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken())) {
                out.append("Edição Concluída com Sucesso");
            } else {
                out.append("Ocorreu um erro durante a edição");
            }
        } else if (command.equalsIgnoreCase("ADDTAG")) {
            if (configuration.addTag(st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken())) {
                out.append("Tag Adicionada com Sucesso");
            } else {
                // The failure text is the static Configuration.stringError rather than a fixed
                // message.
                out.append(Configuration.stringError);
            }
        } else if (command.equalsIgnoreCase("GETOPCTAGS")) {
            for (Tag t : i.Conf.ListofTags) {
                if (i.Conf.isOPC(t)) {
                    // OPC tags are listed and looked up by getId, while the DB commands use
                    // getLabel.
                    out.append(t.getId() + "=" + t.getValue() + "\r\n");
                }
            }
        } else if (command.equalsIgnoreCase("GETOPCTAG")) {
            if (st.hasMoreTokens()) {
                String label = st.nextToken();
                for (Tag t : i.Conf.ListofTags) {
                    if (t.getId().equals(label)){
                        if (i.Conf.isOPC(t))
                            out.append(t.getValue());
                    }
                }
                if (out.toString().equals("")) out.append("... Argument is not a valid OPC tag");
            } else {
                out.append("... Command GETOPCTAG needs an argument");
            }

        } else if (command.equalsIgnoreCase("inicialfinal")) {
            for (String item : configuration.getInicialFinal(st.nextToken(),i.db)) {
                out.append(item+"\r\n");
            }
        } else if (command.equalsIgnoreCase("NumberofValues")) {

            String a = st.nextToken();

            if (!st.hasMoreTokens()) {
                // With only the tag name, all rows are counted; otherwise four more tokens form
                // the start and end as two "date time" strings, so arguments d1 h1 d2 h2 become
                // "d1 h1" and "d2 h2".
                out.append(String.valueOf(i.db.ReadRowsFromDB(a,null,null)));
            }
            else {
                out.append(String.valueOf(i.db.ReadRowsFromDB(a,st.nextToken()+" "+st.nextToken(),st.nextToken()+" "+st.nextToken())));
            }

        } else if (command.equalsIgnoreCase("GETALLTAGS")) {
            for (Tag t : i.Conf.ListofTags) {
                out.append(t + "\r\n");
            }
        } else if (command.equalsIgnoreCase("chartdatas")) {
            // Needs five tokens; the Configuration and the database are passed along with them.
            for (String item : configuration.chartDatas(st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken(),st.nextToken(),configuration,i.db)) {
                out.append(item+"\r\n");
            }
        } else if (command.equalsIgnoreCase("LISTOPCTAGS")) {
            for (Tag t : i.Conf.ListofTags) {
                if (i.Conf.isOPC(t)) out.append(t.getLabel() + "\r\n");
            }
        } else if (command.equalsIgnoreCase("LISTALLTAGS")) {
            for (Tag t : i.Conf.ListofTags) {
                out.append(t.getLabel() + "\r\n");
            }
        } else if (command.equalsIgnoreCase("GETTAGQUALITY")) {
            if (st.hasMoreTokens()) {
                String label = st.nextToken();
                if (out.toString().equals(""))
                    for (Tag t : i.Conf.ListofTags) {
                        if (t.getId().equals(label)) {
                            // Quality is looked up by id, while GETTAGVALUE below matches on
                            // label.
                            out.append(t.getQuality());
                        }
                    }
                if (out.toString().equals("")) out.append("... Argument is not a valid tag");
            } else {
                out.append("... Command GETTAGQUALITY needs an argument");
            }
        } else if (command.equalsIgnoreCase("GETTAGVALUE")) {
            if (st.hasMoreTokens()) {
                String label = st.nextToken();
                if (out.toString().equals(""))
                    for (Tag t : i.Conf.ListofTags) {
                        if (t.getLabel().equals(label)) {
                            out.append(t.getValue());
                        }
                    }
                if (out.toString().equals("")) out.append("... Argument is not a valid tag");
            } else {
                out.append("... Command GETTAGVALUE needs an argument");
            }
        } else if (command.equalsIgnoreCase("GETTAGTIME")) {
            if (st.hasMoreTokens()) {
                String label = st.nextToken();
                if (out.toString().equals(""))
                    for (Tag t : i.Conf.ListofTags) {
                        if (t.getLabel().equals("clock")) { // Update clock tag
                            // The tag labelled clock is set to the relative clock, now minus
                            // atraso, during the scan and before its own label check, so asking
                            // for clock returns the current relative time.
                            t.setTime(System.currentTimeMillis() - i.Conf.atraso);
                        }
                        if (t.getLabel().equals(label)) {
                            out.append(TimeStamp.getDateTime(t.getTime()));
                        }
                    }
                if (out.toString().equals("")) out.append("... Argument is not a valid tag");
            } else {
                out.append("... Command GETTAGTIME needs an argument");
            }
        } else if (command.equalsIgnoreCase("VERSION")) {
            out.append(version + "\r\n");
        } else if (command.equalsIgnoreCase("quit")) {
            out.append("Quiting the system");
        } else if (command.equalsIgnoreCase("shutdown")) {
            out.append("SIMPO is shuting down ...");
        } else if (command.equalsIgnoreCase("gui")) {
            if (st.hasMoreTokens()) {
                String selector = st.nextToken();
                // Appends the selector's entry from i.jp.pr and then from i.fjp.pr with no
                // separator; the fixed guiNN commands below read only i.jp.pr.
                out.append(i.jp.pr.get(selector) + i.fjp.pr.get(selector));
            } else {
                out.append("... Command gui needs an argument");
            }
        } else if (command.equalsIgnoreCase("gui11")) {
            out.append(i.jp.pr.get("gui11"));
        } else if (command.equalsIgnoreCase("gui12")) {
            out.append(i.jp.pr.get("gui12"));
        } else if (command.equalsIgnoreCase("gui14")) {
            out.append(i.jp.pr.get("gui14"));
        } else if (command.equalsIgnoreCase("gui21")) {
            out.append(i.jp.pr.get("gui21"));
        } else if (command.equalsIgnoreCase("gui22")) {
            out.append(i.jp.pr.get("gui22"));
        } else if (command.equalsIgnoreCase("gui24")) {
            out.append(i.jp.pr.get("gui24"));
        } else if (command.equalsIgnoreCase("gui31")) {
            out.append(i.jp.pr.get("gui31"));
        } else if (command.equalsIgnoreCase("gui32")) {
            out.append(i.jp.pr.get("gui32"));
        } else if (command.equalsIgnoreCase("gui34")) {
            out.append(i.jp.pr.get("gui34"));
        } else if (command.equalsIgnoreCase("gui41")) {
            out.append(i.jp.pr.get("gui41"));
        } else if (command.equalsIgnoreCase("gui42")) {
            out.append(i.jp.pr.get("gui42"));
        } else if (command.equalsIgnoreCase("gui44")) {
            out.append(i.jp.pr.get("gui44"));
        } else if (command.equalsIgnoreCase("gui51")) {
            out.append(i.jp.pr.get("gui51"));
        } else if (command.equalsIgnoreCase("gui52")) {
            out.append(i.jp.pr.get("gui52"));
        } else if (command.equalsIgnoreCase("gui54")) {
            out.append(i.jp.pr.get("gui54"));
        } else if (command.equalsIgnoreCase("restart")) {
            out.append(" ");
        } else if (command.equalsIgnoreCase("getclock")) {
            // java.sql.Time prints only the time of day as hh:mm:ss, with no date.
            out.append(new Time(System.currentTimeMillis()).toString());
        } else if (command.equalsIgnoreCase("getrelclock")) {
            out.append(TimeStamp.getDateTime(System.currentTimeMillis() - i.Conf.atraso));
        } else if (command.equalsIgnoreCase("memory")) {
            // Free bytes within the heap currently allocated by the JVM, as Runtime.freeMemory
            // gives.
            out.append(Runtime.getRuntime().freeMemory());
        } else if (command.equalsIgnoreCase("print")) {
            out.append(" ");
        } else if (command.equalsIgnoreCase("LISTOFGROUPS")) {
            for (OPCServer opc : i.Conf.ListofOPCServers) {
                for (String g : opc.ListofGroupNames) {
                    try {
                        out.append(g + "\r\n");
                    } catch (Exception e) { Logger.Log(e.toString()); }
                }
            }
        } else if (command.equalsIgnoreCase("OPCSERVERSTATUS")) {
            for (OPCServer opc : i.Conf.ListofOPCServers) {
                // Host and status are joined with no separator, one server per line; DFISTATUS
                // does the same with ip and status.
                out.append(opc.host + opc.status + "\r\n");
            }
        } else if (command.equalsIgnoreCase("DFISTATUS")) {
            for (DFIDevice dfi : i.Conf.ListofDFIDevices) {
                out.append(dfi.ip + dfi.status + "\r\n");
            }
        } else if (command.equalsIgnoreCase("DELETE")) {
            if (st.hasMoreTokens()) {
                // Needs three tokens: with one or two present, nextToken throws and the failure
                // reply is sent; with none, the reply is empty.
                if (configuration.deleteItem(st.nextToken(), st.nextToken(),st.nextToken())) {
                    out.append("Item Deletado com Sucesso");
                } else {
                    out.append("Ocorreu um erro durante a Deleção do item");
                }
            }
        } else if (command.equalsIgnoreCase("GETGROUPVALUE")) {
            if (st.hasMoreTokens()) {

                String grupo = st.nextToken();
                StringBuffer sb=new StringBuffer("");
                StringTokenizer g=new StringTokenizer(grupo,".");
                // The argument is server.group: the first dot-separated token is the server name
                // and the rest is rejoined with dots as the group. Example: "srv.area.g1" gives
                // server "srv" and group "area.g1"; con is the count left after the server, 2
                // here, so no dot follows the last part.
                String StringServer=g.nextToken();
                int con=g.countTokens();
                int ii=0;
                while (g.hasMoreTokens()) {
                    ii++;
                    sb.append(g.nextToken());
                    if (ii!=con) sb.append(".");
                }
                grupo=sb.toString();

                for (Tag t : i.Conf.ListofTags) {
                    if (i.Conf.isOPC(t)){
                        for (OPCServer opcserver : i.Conf.ListofOPCServers) {
                            // A tag is listed once for each configured server whose name equals
                            // the server part ignoring case, while its group must match exactly;
                            // the tag's own server is not compared.
                            if ((StringServer.equalsIgnoreCase(opcserver.name))&& (t.getGroup().equals(grupo))) {
                                out.append(t.getId() + "\r\n");
                            }
                        }
                    }
                }
                if (out.toString().equals(""))
                    out.append("... Argument is not a valid Group");
            } else {
                out.append("... Command GETGROUPVALUE needs an argument");
            }
        } else if (command.equalsIgnoreCase("setrelclock")) {
            if (st.hasMoreTokens()) {
                String reltime = st.nextToken();
                long currenttime = System.currentTimeMillis();
                // atraso is the gap between real and relative time, and readings give now minus
                // atraso. Example: if getLongDelay gives 4000 for the argument at real time 10000,
                // atraso becomes 6000, and 500 ms later getrelclock shows 4500.
                i.Conf.atraso = currenttime - TimeStamp.getLongDelay(reltime);
                out.append("... Relative time set to " + TimeStamp.getDateTime(currenttime - i.Conf.atraso));
            } else {
                out.append("... Command setrelclock needs an argument");
            }
        } else if (command.equalsIgnoreCase("getregras")) {
            if (st.hasMoreTokens()) {
                String rulefile = st.nextToken();
                File fs = new File(rulefile);
                // The file must exist and resolve inside the working directory; either failure
                // gives the same reply.
                if (fs.exists() && insideFolder(fs)) {
                    String rf = readDoc(fs);
                    out.append(rf);
                }
                else {
                    out.append("File not found");
                }
            } else {
                out.append("... Command getregras needs an argument");
            }
        } else if (command.equalsIgnoreCase("getrulefiles")) {
            if (st.hasMoreTokens()) {
                out.append("... Command getrulefiles needs just one argument");
            }
            else {
                // getrulefiles lists the file names of i.Conf.kb and getfrulefiles those of
                // i.Conf.fkb; any argument to either gives the error text instead.
                for (RuleBase rb:i.Conf.kb) {
                    out.append(rb.fileName+"\r\n");
                }
            }
        } else if (command.equalsIgnoreCase("getfrulefiles")) {
            if (st.hasMoreTokens()) {
                out.append("... Command getfrulefiles needs just one argument");
            }
            else {
                for (RuleBase rb:i.Conf.fkb) {
                    out.append(rb.fileName+"\r\n");
                }
            }
        } else if (command.equalsIgnoreCase("debugmode")) {
            if (st.hasMoreTokens()) {
                String label=st.nextToken();
                // With 0 or 1 the flag is set; with no argument its current value is returned as
                // true or false.
                if (label.equalsIgnoreCase("0")) {
                    i.debugmode = false;  out.append("... debug mode set to false");                 
                }
                else if (label.equalsIgnoreCase("1")) {
                    i.debugmode = true;  out.append("... debug mode set to true");                 
                }
                else out.append("... Argument must be 0 or 1");                 
            }
            else {
                out.append(i.debugmode);
            }
        } else if (command.equalsIgnoreCase("settag")) {
            if (st.hasMoreTokens()) {
                String allfields=st.nextToken();
                // The whole tag comes as one token, so none of its fields can contain whitespace;
                // Tag builds it from that text and only its label is used for matching.
                Tag nt = new Tag(allfields);
                if (out.toString().equals(""))
                    for (Tag t : i.Conf.ListofTags) {
                        if (t.getLabel().equals(nt.getLabel())) {
                            // Every tag with that label is updated from nt, and OK is appended
                            // once per match.
                            t.set(nt);
                            out.append("OK");
                        }
                    }
                if (out.toString().equals("")) out.append("... Argument is not a valid tag");
            } else {
                out.append("... Command settag needs an argument");
            }

            
        } else if (command.equalsIgnoreCase("receivefile")) {
            if (st.hasMoreTokens()) {
                String filename = st.nextToken();
                File fs = new File(filename);
                if (st.hasMoreTokens()) {
                    int nlines = Integer.parseInt(st.nextToken());
                    if (st.hasMoreTokens()) {
                        int hash = Integer.parseInt(st.nextToken());
                        String file = "";
                        // The receiver accepts on tss while this command thread polls it every 100
                        // ms; there is no timeout, so the connection gets no reply until an upload
                        // connection arrives and is read.
                        FileReceiver fr = new FileReceiver(nlines,hash);
                        while(fr.getReady()==false) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reading the result clears it; 2 leads to writing the file, 1 to the
                        // mismatch message and 0 to "No file received".
                        int result = fr.getTransferResult();
                        String message = "";
                        if (result == 2) {
                            file = fr.getFile();
                            // Write file
                            try {
                                // The location is checked only after the text arrived and matched;
                                // PrintStream then creates the file or replaces its contents.
                                if (!insideFolder(fs)) throw new FileNotFoundException(filename + " is outside the server folder");
                                PrintStream ps = new PrintStream(fs);
                                ps.print(file);
                                ps.close();
                                result = 3;
                                message = "File " + filename + " received ... " + file.length() + " characters - hash:" + file.hashCode();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                message = "Problems writing file " + filename + " ... " + e.getMessage();
                            }
                        }
                        else if (result ==1) {
                            String rec = fr.getFile();
                            // rec is the text as received, so the message shows both hashes and
                            // its length for comparison.
                            message = "Problems in the reception of file " + filename + " hash code does not match ... informed " + hash + " calculated " + rec.hashCode() + " received " + rec.length() + " characters";
                        }
                        else {
                            message = "No file received";
                        }
                        out.append(message);
                    }
                    else {
                        out.append("... 4th argument of receivefile should be a hash number");
                    }

                }
                else {
                    out.append("... 3rd argument of receivefile should be the number of lines to send");
                }

            }
            else {
                out.append("... 2nd argument of receivefile should be the file name");
            }

        } else if (command.equalsIgnoreCase("help")) {
            out.append("List of available commands:\r\n" +
                    "  getdbtag tag - Get the value of DB tag\r\n" +
                    "  getdbtags - Get List of Database tags (with current values)\r\n" +
                    "  listdbtags - Get List of Database tags\r\n" +
                    "  getopctag tag - Get the value of OPC tag\r\n" +
                    "  getopctags - Get List of OPC tags (with current values)\r\n" +
                    "  getalltags - Get List of All tags (with current values)\r\n" +
                    "  listopctags - Get List of OPC tags\r\n" +
                    "  gettagquality tag - Get the Quality of any kind of tag\r\n" +
                    "  getgroupvalue tag - Get the Group of any kind of tag\r\n" +
                    "  gettagvalue tag - Get the value of any kind of tag\r\n" +
                    "  gui - Watch the rules that Jess had fired\r\n" +
                    "  help - Show this list\r\n" +
                    "  version - Show current version\r\n" +
                    "  shutdown - Shutdown the server application\r\n" +
                    "  memory - Show available free memory\r\n" +
                    "  getclock - Show the server current time\r\n" +
                    "  getrelclock - Show the server relative clock\r\n" +
                    "  setrelclock datetime - Show the server relative clock\r\n" +
                    "  listofgroups - Get List of OPC Groups\r\n" +
                    "  quit - Finishes communication");
        } else {
            // Unknown commands get the "Cannot understand" text set when the command token was
            // read.
            out.append(inputLine);
        }
        return out.toString();
    }

    /**
     * Reads the whole file as text in chunks of N characters, appending each, and keeps reading
     * only while a read fills the whole buffer. If an exception is thrown, it is printed and the
     * text gathered so far is returned, which can be empty.
     */
    public String readDoc(File f) {
        String text = "";
        int N = 1048576;
        char[] buffer = new char[N]; // Lê o arquivo em blocos de N caracteres
        try {
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            int read;
            do {
                read = br.read(buffer, 0, N);
                text = text + new String(buffer, 0, read);
            } while (read >= N);
            br.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    // Os arquivos que os clientes pedem ou enviam ficam dentro da pasta do servidor
    static boolean insideFolder(File f) {
        // Makes f absolute against the working directory, removes . and .. segments, and compares
        // whole path elements with the working directory; with working directory /srv,
        // "rules/a.clp" passes while "../etc/x" becomes /etc/x and fails.
        return f.toPath().toAbsolutePath().normalize().startsWith(new File("").toPath().toAbsolutePath());
    }

    public static void restartIkernelApp() {
        System.out.println("Preparing to stop server...");
        // The current instance is shut down before its replacement is built, unlike the on
        // command.
        i.Shutdown();
        // Every thread reads the static i, so commands handled after this point use the new
        // instance.
        i = new IKernelApp();
        Logger.Log("Server restarted");
    }

    //Metodo principal da classe
    public static void main(String[] args) {
        System.out.println("Inicializando I-Kernel ...");
        // The constructor runs the accept loop, so this call returns only if the server sockets
        // fail.
        new ServerMain(); // Cria um novo server para receber e tratar os comandos enviados
    }
}
