/*
 * Opens one JDBC connection and one scroll-sensitive, updatable Statement per configured DBServer,
 * then runs the program's database reads and writes against each server in turn. ReadTimedTags
 * fills DB tags from configured SELECT templates and fills simulated tags from the event list.
 * WriteTags sends OPC "VALUE" tags that moved past a deadband to the matching DB tag through
 * configured INSERT templates. readFailureRecords loads one failure record from a serialized file
 * into instance fields that WriteFailureToDB and ReadDataforEmail read, so it must run first.
 * Other methods answer count, trend and history queries; caught SQL and I/O errors are logged or
 * printed, not rethrown.
 */
package ikernel;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class DBProxy 
{

	/**
	 * Shared source of the tag list, the server lists, the OPC config and the SQL template lists;
	 * every method reads it, and ReadTimedTags updates its tags in place.
	 */
	private Configuration configuration;
	private IniEditor config;
	private IniEditor values;
	/**
	 * The same collection as the configuration's event list, taken once in the constructor;
	 * ReadTimedTags scans it to feed simulated tags.
	 */
	private Collection <Tag> ListofEvents;
          
	public Connection con = null;
	public Statement st = null;
	private int numberOfRows;
	/**
	 * Stream over the failure-code file; readFailureRecords reopens it through openFailureFile on
	 * every call and closes it before returning.
	 */
	ObjectInputStream inputfailure;
	
	/**
	 * codigo, descricao, id_equipamento, modo, causa, deteccao, severidade, tabela and setpoint
	 * are filled by readFailureRecords from the matching serialized record and read later by
	 * WriteFailureToDB and ReadDataforEmail. When a code is not found, only tabela is cleared and
	 * the others keep the previous record's values.
	 */
	private String codigo;
        private String descricao;
	private int id_equipamento;
        private String modo;
        private String causa;
        private int deteccao;
        private int severidade;
        private String tabela;
        private int ncycle;
        /**
         * sistema and nome are set by ReadDataforEmail from the equipment row matching
         * id_equipamento and keep their values between calls.
         */
        private String sistema;
        private String nome;
        /**
         * Set by ReadDataforEmail from the decision table; it keeps its previous value when no row
         * matches.
         */
        private String decisao;
        /**
         * Also assigned by getFailureHistoric, which leaves it holding the setpoint of the last
         * history row read. A call to that method between readFailureRecords and WriteFailureToDB
         * therefore changes the setpoint that gets inserted.
         */
        private String setpoint;

	/**
	 * For each configured DBServer, loads its driver class by name, connects with that server's
	 * address and credentials, and stores the connection and a scroll-sensitive, updatable
	 * Statement on the DBServer itself. A failure is logged and the loop continues, leaving that
	 * server with a null con or st.
	 */
	public DBProxy(Configuration conf) 
	{
 
		this.configuration = conf;
		ListofEvents = conf.ListofEvents;
		for (DBServer db : conf.ListofDBServers)
		try 
		{		
			// Creating an instance of the driver class lets older JDBC drivers register themselves
			// with DriverManager before getConnection looks one up.
			Class.forName(db.DriveAddress).newInstance();
			db.con = DriverManager.getConnection(db.ComAddress, db.user, db.passwd);
			db.st = db.con.createStatement (ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
		}
		catch (ClassNotFoundException e)
		{
			Logger.Log(e.toString());
		}
		catch (SQLException sqle)
 		{
			Logger.Log(sqle.toString());
 		}
 		catch (InstantiationException ie)
 		{
			Logger.Log(ie.toString());
 		}
 		catch (IllegalAccessException iae)
 		{
			Logger.Log(iae.toString());
 		}
	}

	/**
	 * Updates every configured tag for the given time and returns the configuration's own tag
	 * list, changed in place. DB tags take the value read by ReadTimedTagFromDB at that time, or
	 * "" when nothing is found. Simulated tags take an event value as described below; other tags
	 * are left untouched.
	 */
	public Collection <Tag> ReadTimedTags(long time)
	{
		for (Tag t : configuration.ListofTags)
			if (configuration.isDB(t))
			{
				String ss = ReadTimedTagFromDB(t, time);
				t.setValue(ss);
				t.setTime(time);
			}
			else if (configuration.isSimul(t))
			{
				for (Tag t2 : ListofEvents) 
				{
					// An event applies when its label matches and its time lies strictly between
					// the tag's last time and the requested time. A match moves the tag's time to
					// the requested time, so later events in the window fail the check. With tag
					// time 100, request 200 and events at 120 then 150 in list order, only the 120
					// event is applied.
					if (t.getLabel().equals(t2.getLabel()) && (t2.getTime() < time) && (t2.getTime() > t.getTime()))
					{	
						t.setValue(t2.getValue());
						t.setTime(time);
					}
				}
			}
        
		return configuration.ListofTags;
	}

	/**
	 * Only OPC tags whose id ends in a "VALUE" segment (any case) are considered. Each value is
	 * parsed as a double, with "" counting as 0, and compared with the value kept from the
	 * previous call. When the change exceeds the deadband, every DB tag whose label equals the
	 * first two dot segments of the OPC tag's group receives a WriteTagToDB call.
	 */
	public void WriteTags()	
	{
		
		String sysopc = "";
		for (Tag topc : configuration.ListofTags)
		{
			if (configuration.isOPC(topc))
			{
				double value = 0;
                                // Keeps the last dot-separated token of the id, so "a.b.Value"
                                // gives "Value" and an id without dots is compared whole.
                                StringTokenizer stkn0 = new StringTokenizer(topc.getId(), ".");
                                String w = "";
                                while(stkn0.hasMoreTokens()){
                                    w = stkn0.nextToken();
                                }
                                if(w.equalsIgnoreCase("VALUE")){
                                    if (!topc.getValue().equals(""))
                                            value = Double.parseDouble(topc.getValue());
                                    double abs = Math.abs(value - topc.getOldValue());
                                    // The threshold is percentdeadband percent of the new value.
                                    // With a deadband of 5 and a new value of 200 the limit is 10,
                                    // so an old value of 195 (change 5) is skipped and 185 (change
                                    // 15) is written. A new value of 0 writes on any change; with
                                    // a positive deadband, a negative new value writes on every
                                    // call.
                                    if ( abs > (0.01 * configuration.percentdeadband * value)){
                                        StringTokenizer stkn1 = new StringTokenizer(topc.getGroup(), ".");
                                        // Takes the first two dot segments of the group, so
                                        // "A.B.C" gives "A.B"; a group with fewer than two
                                        // segments throws NoSuchElementException out of this
                                        // method.
                                        sysopc = stkn1.nextToken()+"."+stkn1.nextToken();
                                        for (Tag tdb : configuration.ListofTags)//entao ver o tag correspondente naquela ugh e colocar ele la.
						{
                                                    if (configuration.isDB(tdb) && tdb.getLabel().equalsIgnoreCase(sysopc))
                                                    {

                                                        WriteTagToDB( topc, tdb);
                                                    }
                                                }

                                    }
                                // Runs for every VALUE tag, written or not, so the next deadband
                                // check compares against the previous call's value rather than the
                                // last value sent to the database.
                                topc.setOldValue(value);
                                }  
                        }
				
		}
	}

	/**
	 * Returns seven strings in fixed positions: system, equipment name, mode, severity,
	 * description, cause and decision. Mode, severity, description and cause come from fields set
	 * by readFailureRecords; system and name come from the equipment row for id_equipamento, and
	 * the decision from the table chosen by failurecode. Every server is queried and the last row
	 * read wins; with no matching row the fields keep earlier values, possibly null.
	 */
	public List ReadDataforEmail(String failurecode)
	{	
            
		// The second character of the code picks the decision table: a code "F2A" gives "2" and
		// the table decisoes_ugh02. Codes shorter than two characters throw
		// StringIndexOutOfBoundsException.
		String nugh = failurecode.substring(1,2);
		ResultSet rs = null;
		PreparedStatement pstmt = null;
                String query = "";
                List <String> ListofDatas = new ArrayList<>();
                for ( DBServer db : configuration.ListofDBServers ) 
                {
                    try 
                    {                
                        query = "SELECT sistema, nome FROM equipamentos WHERE id = ?";
                        pstmt = db.con.prepareStatement(query);
                        pstmt.setString(1, String.valueOf(this.id_equipamento));
                        rs = pstmt.executeQuery();
	              
                        while (rs.next()) 
                        {
                                sistema = rs.getString(1);
                                nome = rs.getString(2);
                        }
                    
                    } 
                    catch (SQLException sqle)    
                    {
                        sqle.printStackTrace();      
                    }
                    finally
                    {
                        if ( rs != null ) 
                        {	                    
                            try 
                            {
                                rs.close(); 
                            } 
                            catch (Exception e) 
                            {
                                Logger.Log(e.toString());
                            }
                        }
                        if ( pstmt != null ) 
                        {
                            try 
                            {
                                pstmt.close(); 
                            } 
                            catch (Exception e) 
                            {
                                Logger.Log(e.toString());
                            }
                        }
                    }
                    try 
                    {     
                       
                        query = "SELECT descricao FROM decisoes_ugh0%s WHERE codigo = ?";
                        pstmt = db.con.prepareStatement(String.format(query, nugh));
                        pstmt.setString(1, failurecode);
                        rs = pstmt.executeQuery();
	              
                        while (rs.next()) 
                        {
                               decisao = rs.getString(1);
                        }
                    
                    } 
                    catch (SQLException sqle)    
                    {
                        sqle.printStackTrace();      
                    }
                    finally
                    {
                        if ( rs != null ) 
                        {	                    
                            try 
                            {
                                rs.close(); 
                            } 
                            catch (Exception e) 
                            {
                                Logger.Log(e.toString());
                            }
                        }
                        if ( pstmt != null ) 
                        {
                            try 
                            {
                                pstmt.close(); 
                            } 
                            catch (Exception e) 
                            {
                                Logger.Log(e.toString());
                            }
                        }
                    }
              
                }
                
                // Severity goes through String.valueOf, so an unset value shows as "0", while
                // unset string fields are added as null.
                ListofDatas.add(0, sistema);
                ListofDatas.add(1, nome);
                ListofDatas.add(2, modo);
                ListofDatas.add(3, String.valueOf(severidade));               
                ListofDatas.add(4, descricao);
                ListofDatas.add(5, causa);
                ListofDatas.add(6, decisao);
		return ListofDatas;
	}
	
	/**
	 * Runs the label's configured SELECT template unchanged on every server and returns the first
	 * column of the last row read, so the last server that returned rows wins. Returns "" when the
	 * label has no SELECT template or no rows come back.
	 */
	public String ReadTagFromDB (Tag t) 
	{         
		String label = t.getLabel();
		String find = "";
		String query = getString_executeSelect (label);         
		ResultSet rs = null;
		for ( DBServer db : configuration.ListofDBServers ) 
		{
			// An empty template means the label has no configured SELECT, so every server is
			// skipped and "" is returned.
			if (query.isEmpty()) continue;
			try 
			{
				rs = db.st.executeQuery(query);           
	            while (rs.next()) 
	            {
	                find = rs.getString(1);
	                 
	            }       
			} 
			catch (SQLException sqle)    
			{
				sqle.printStackTrace();      
			}
			finally
			{
				if ( rs != null ) 
				{
					try 
	                {
						rs.close(); 
	
	                } 
	                catch (Exception e) 
	                {
	                    Logger.Log(e.toString());
	                              
	                }
	            }
	        }
		}
		return find;

	}	
	/**
	 * Works like ReadTagFromDB, but the template is filled with String.format using the label
	 * followed by the minute-resolution time twice, so it must hold three %s placeholders in that
	 * order. Any exception, including a formatting error, is caught per server and printed with
	 * the server, its Statement and both query strings.
	 */
	public String ReadTimedTagFromDB (Tag t, long time) /*Valores de data */
	{         
		String label = t.getLabel();
		String find = "";
		String query = getString_executeSelect (label);         
		ResultSet rs = null;
		String query_up = null;
                
		for ( DBServer db : configuration.ListofDBServers ) 
		{
			if (query.isEmpty()) continue;
               
                        // The pattern has no seconds field, so two times within the same minute
                        // produce the same datetime string and the same query.
                        final String datetime = TimeStamp.getStringTimeStamp(time, "yyyy-MM-dd HH:mm");
			try 
			{
                            query_up = String.format(query, label, datetime, datetime);
	                rs = db.st.executeQuery(query_up);           
	                while (rs.next()) 
	                {
	                    find = rs.getString(1);                     	                
	                }       
			} 
			catch (Exception sqle)    
			{
                            System.out.println("db: "+ db.name + " db.st: "+ db.st +" query_up: " +query_up);
                            System.out.println("Tag: "+ label +" Query: "+query);
                            sqle.printStackTrace();
                            Logger.Log(sqle.toString());
			}
			finally
			{
				if ( rs != null ) 
				{
					try 
	                {
						rs.close(); 
	
	                } 
	                catch (Exception e) 
	                {
	                    Logger.Log(e.toString());
	                }
	            }
	        }
		}
		return find;

	}
	
        /**
         * Reads every (data, valor) row for the tag from the named table on every server. Returns
         * four strings: the date of the first row, the date of the last row, the lowest value and
         * the highest value. First and last follow result order, since the query has no ORDER BY.
         * At least one row must come back, because ListofValues.get(0) throws on an empty list;
         * HaveElements answers that for the same table and tag.
         */
        public List InicialAndFinalPoints(String tabela, String tag)
        {
            ResultSet rs = null;
            String find = "";
            List <String> ListofValues = new ArrayList();
            List <String> finalList = new ArrayList();
            PreparedStatement pstmt = null;
            // high starts at 0 and low at 50000, so if every value is negative high stays 0.0, and
            // if every value is above 50000 low stays 50000.0.
            double high = 0;
            double low = 50000.0;
            
            for ( DBServer db : configuration.ListofDBServers ) 
            {
                try 
                {
                    String query = "SELECT data, valor FROM %s WHERE tag = ? ";
                    pstmt = db.con.prepareStatement(String.format(query, tabela));
                    pstmt.setString(1, tag);
                    rs = pstmt.executeQuery();           
                    while (rs.next()) 
                    {
                        find = rs.getString(1);
                        double d = rs.getDouble(2);
                        // Values of 100000 or more never become the high; with values 20, 150000
                        // and 80 the result is low 20.0 and high 80.0.
                        if (d < 100000 && d > high)
                        {
                            high = d;
                        }
                        if (d < low)
                        {
                            low = d;
                        }
                        ListofValues.add(find);                 
                    }       
                } 
                catch (SQLException sqle)    
                {
                    sqle.printStackTrace();      
                }
                finally
                {
                    if ( rs != null ) 
                    {
                        try 
                        {
                            rs.close(); 

                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                    if ( pstmt != null ) 
                    {
                        try 
                        {
                            pstmt.close(); 
                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                }
                
            }
            finalList.add(ListofValues.get(0));
            finalList.add(ListofValues.get(ListofValues.size() - 1));
            finalList.add(String.valueOf(low));
            finalList.add(String.valueOf(high));
            return finalList;
        }
        
        /**
         * Counts the tag's rows in the named table and answers "yes" or "no" from the first server
         * whose query succeeds, without consulting the others. A server whose query throws is
         * skipped, and "no" is returned when no server answers. The table name is concatenated
         * into the SQL while the tag is bound as a parameter.
         */
        public String HaveElements(String tabela, String tag)
        {
            
            for ( DBServer db : configuration.ListofDBServers ) 
            {
                ResultSet rs = null;
                PreparedStatement pstmt = null;
                try
                {
                    String query = "SELECT COUNT(*) FROM " + tabela + " where tag = ?";
                    int get = 0;
                    pstmt = db.con.prepareStatement(query);
                    pstmt.setString(1, tag);
                    rs = pstmt.executeQuery(); 
                    while (rs.next()) 
                    {
                        get = rs.getInt(1);                    
                    }
                    if (get != 0)
                    {
                        return "yes";
                    }
                    else
                    {
                        return "no";
                    }
                }
                catch (SQLException sqle)    
                {
                    sqle.printStackTrace();      
                }
                finally
                {
                    // Closing the PreparedStatement also closes the ResultSet it produced, under
                    // the JDBC contract.
                    if ( pstmt != null ) 
                    {
                        try 
                        {
                            pstmt.close(); 
                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                }
            }
            return "no";
        }
        
	/**
	 * Returns the tag's rows whose data lies between the two bounds, inclusive, appended across
	 * all servers as comma-joined strings, for example "1.5,d1,7", "2.0,d2,8", "2.5,d3". The
	 * bounds are bound as strings, so their format must match how the database compares data.
	 */
	public List ReadTagFromDBforTendency (String tabela, String tag, String datainicial, String datafinal)
        {
            ResultSet rs = null;
            PreparedStatement pstmt = null;
            List <String> ListofValues = new ArrayList();
            
            for ( DBServer db : configuration.ListofDBServers ) 
            {
                // Declared inside the loop, so the count restarts for each server and each
                // server's first two rows carry the id.
                int count = 0;
                try 
                {
                    String query = "SELECT valor, data, id FROM %s WHERE tag = ? AND data BETWEEN ? AND ?";
                    pstmt = db.con.prepareStatement(String.format(query, tabela));
                    pstmt.setString(1, tag);
                    pstmt.setString(2, datainicial);
                    pstmt.setString(3, datafinal);
                    rs = pstmt.executeQuery();           
                    while (rs.next()) 
                    {
                        double dd = rs.getDouble(1);
                        String date1 = rs.getString(2);
                        // the first two rows also carry the record id
                        if ((count >= 2))
                        {
                            ListofValues.add(String.valueOf(dd)+","+date1);
                        }
                        else
                        {
                            String idd = rs.getString(3);
                            ListofValues.add(String.valueOf(dd)+","+date1+","+idd);
                        }
                        count++;
                    }
                } 
                catch (SQLException sqle)    
                {
                    sqle.printStackTrace();      
                }
                finally
                {
                    if ( rs != null ) 
                    {
                        try 
                        {
                            rs.close(); 

                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                    if ( pstmt != null ) 
                    {
                        try 
                        {
                            pstmt.close(); 
                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                }
                
            }
            return ListofValues;
            
        }
	
        /**
         * Builds a <BR>-separated text of the latest 30 anomalies, newest first by data_inicio,
         * from table anomalias_ugh<nugh>, appending each server's block. nugh is used as given,
         * while readFailureRecords names this kind of table "anomalias_ugh0" plus one digit.
         * Reaching that table therefore needs nugh to carry the leading 0.
         */
        public String getFailureHistoric(String nugh)
        {
            ResultSet rs = null;
            String modo = "";
            Date date = new Date();
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String lista = "";
            for ( DBServer db : configuration.ListofDBServers ) 
            {
                try 
                {
                    String query = "SELECT modo, setpoint, data_inicio FROM anomalias_ugh%s ORDER BY data_inicio DESC LIMIT 30";
                    rs = db.st.executeQuery(String.format(query, nugh));           
                    while (rs.next()) 
                    {
                        modo = rs.getString(1);
                        setpoint = rs.getString(2);
                        date = rs.getTimestamp(3);
                        String novo = formatador.format(date);
                        // Each entry reads "<mode><BR>setpoint: <setpoint><BR><dd/MM/yyyy
                        // HH:mm:ss><BR><BR>".
                        lista = lista + modo +"<BR>setpoint: "+setpoint+"<BR>"+novo+"<BR><BR>";
                    }       
                } 
                catch (SQLException sqle)    
                {
                    sqle.printStackTrace();      
                }
                finally
                {
                    if ( rs != null ) 
                    {
                        try 
                        {
                            rs.close(); 

                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                }
                
            }
            return lista;
        }
        
	/**
	 * Searches the OPC tag definitions for the first id containing label, and the id's path names
	 * the table tags_<system>0<n>. Rows are matched with tag LIKE label, optionally limited to
	 * data between di and df. The count from the last server that answers is returned, or 0 if
	 * none answers.
	 */
	public long ReadRowsFromDB(String label, String di, String df)
	{
            String id = "";
            
            search:
            for ( OPCServer opc : configuration.ListofOPCServers ) 
            {
                List<String> lista = configuration.config.optionNames(opc.tags);
            
				for (String s : lista)
					{
						id = configuration.config.get(opc.tags,s);
						// A substring match, so a label "T1" also matches an id holding "T10". If
						// nothing matches, id keeps the last value examined, or "" when there was
						// none, and parsing continues with it.
						if (id.contains(label))
							{
								break search;
							}
					}
			
            }
            // the tag path after '*' is "<CGH>UGH<n>.<system>..."
            StringTokenizer stt = new StringTokenizer(id, "*"); 
            // Skips the part before the first '*' and keeps the second; an id with no '*' throws
            // NoSuchElementException here.
            String path = stt.nextToken();
            path=stt.nextToken();
            StringTokenizer st = new StringTokenizer(path, ".");
            String cgh_ugh = st.nextToken();
            // With a path "XUGH2.Abc.tag", cgh_ugh is "XUGH2", ugh is "2" and syst is "Abc",
            // giving table tags_abc02. If "UGH" is absent, indexOf returns -1 and the substring
            // starts at the third character.
            String ugh = cgh_ugh.substring(cgh_ugh.indexOf("UGH") + 3);
            String syst = st.nextToken();
            // label is the LIKE pattern, so % and _ in it act as wildcards.
            String query = "SELECT COUNT(*) FROM tags_"+syst.toLowerCase()+"0"+ugh+" WHERE tag LIKE ?";
            // df is only read when di is non-null; both bounds are bound as strings.
            if(di != null)
                query = query.concat(" AND data BETWEEN ? AND ? " );
            ResultSet rs = null;
            PreparedStatement pstmt = null;
            long rows = 0;
            
            for ( DBServer db : configuration.ListofDBServers ) 
            {
                if (query.isEmpty()) continue;
                try 
                {
                    pstmt = db.con.prepareStatement(query);
                    pstmt.setString(1, label);
                    if (di != null)
                    {
                        pstmt.setString(2, di);
                        pstmt.setString(3, df);
                    }
                    rs = pstmt.executeQuery();                
                    if (rs.next())
                    {
                        rows = rs.getLong(1);
                    }
                    else 
                    {
                        Logger.Log("error: could not get the record counts");
                    }
                } 
                catch (SQLException sqle)    
                {
                    sqle.printStackTrace();      
                }
                finally
                {
                    if ( rs != null ) 
                    {
                        try 
                        {
                            rs.close(); 
                            
                        } 
                        catch (Exception e) 
                        {
                            Logger.Log(e.toString());
                        }
                    }
                    if ( pstmt != null ) try { pstmt.close(); } catch (Exception e) { Logger.Log(e.toString()); }
                }
            }
            return rows;
        }

    /**
     * Fills the INSERT template configured for the DB tag's label by String.format with the OPC
     * tag's value, id, label and date in that order, so the template needs four %s placeholders.
     * The statement runs on every server; each error is printed and the loop moves on.
     */
    public void WriteTagToDB( Tag topc, Tag tdb)
    {
        
        String label = tdb.getLabel();
        String query_Insert = getString_executeInsert(label);
        for ( DBServer db : configuration.ListofDBServers ) 
		{
                    try 
                    {
                            db.st.executeUpdate(String.format(query_Insert,topc.getValue(), topc.getId(), topc.getLabel(), topc.getDate()));
                    } 
                    catch (SQLException e) 
                    {
                            System.out.println ("error: failed to create a connection object.");
                            e.printStackTrace ();
                    } 
                    catch (Exception e) 
                    {
                            e.printStackTrace ();
                    }
                 }
         }
        
     
     /**
      * Inserts the failure loaded by the last readFailureRecords call into table tabela on every
      * server, passing NULL for id and the current local time as data_inicio. readFailureRecords
      * must run first and return a non-empty name. An empty tabela yields "INSERT INTO (", so the
      * statement fails and the error is printed.
      */
     public void WriteFailureToDB()
     {
                
            String query = "INSERT INTO %s(id, codigo, descricao, id_equipamento, modo, causa, deteccao, severidade, setpoint, data_inicio) VALUES"
                        + "( NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";	
                        
	        // Uses a two-digit year; computed once before the loop so every server gets the same
	        // timestamp.
	        final String data_inicio = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date());

            for ( DBServer db : configuration.ListofDBServers ) 
            {
               PreparedStatement pstmt = null;
               try 
               {
                  pstmt = db.con.prepareStatement(String.format(query, tabela));
                  pstmt.setString(1, codigo);
                  pstmt.setString(2, descricao);
                  pstmt.setString(3, String.valueOf(id_equipamento));
                  pstmt.setString(4, modo);
                  pstmt.setString(5, causa);
                  pstmt.setString(6, String.valueOf(deteccao));
                  pstmt.setString(7, String.valueOf(severidade));
                  pstmt.setString(8, setpoint);
                  pstmt.setString(9, data_inicio);
                  pstmt.executeUpdate();
               } 
               catch (SQLException e) 
               {
                  e.printStackTrace ();
               } 
               finally
               {
                  if ( pstmt != null ) 
                  {
                     try 
                     {
                        pstmt.close(); 
                     } 
                     catch (Exception e) 
                     {
                        Logger.Log(e.toString());
                     }
                  }
               }
            }
        }

    /**
     * Returns the value of the last command entry whose id equals f, since the loop never stops
     * early, or "" when none matches.
     */
    public String getConfig(String f) //pega o valor da string do {command;params}
    {
    	int i = 0;
        String out = "";
        for (i = 0; i < configuration.ListofCommandsSql.size(); i++) 
        {
        	if (configuration.ListofCommandsSql.get(i).getId().equals(f)) 
        	{
        		out = configuration.ListofCommandsSql.get(i).getValue();
        	}
        }
        return out;
    }
    
    /**
     * Unlike the INSERT and UPDATE lookups, returns the first entry whose id equals label; ""
     * means no SELECT is configured.
     */
    public String getString_executeSelect(String label) 
    {
    	String out = "";
        String check;
    	for (int k = 0; k < configuration.ListofSELECT.size(); k++) 
    	{
            check = configuration.ListofSELECT.get(k).getId();
    		if (check.equals(label)) 
    		{
                        out = configuration.ListofSELECT.get(k).getValue();
                        return out;
    		}
                else 
                { 
                    out = "";
                }
    	}
    	return out;
    }
    
    /**
     * Returns the last matching entry's value, since the loop does not stop at a match, or "" when
     * none matches.
     */
    public String getString_executeInsert(String label) 
    {
    	String out = "";
    	for (int k = 0; k < configuration.ListofINSERT.size(); k++) 
    	{
    		if (configuration.ListofINSERT.get(k).getId().equals(label))
    				out = configuration.ListofINSERT.get(k).getValue();
    	}
    	return out;
    }    
    
    /**
     * Same rule as the INSERT lookup: the last match wins, and "" is returned when none matches.
     */
    public String getString_executeUpdate(String label) 
    {
    	String out = "";
    	for (int k = 0; k < configuration.ListofUPDATE.size(); k++)
    	{
    		if (configuration.ListofUPDATE.get(k).getId().equals(label))
    			
    				out = configuration.ListofUPDATE.get(k).getValue();
    	}
    	return out; 
    }  
    
    /**
     * Opens the file from the current working directory; on failure it prints an error and leaves
     * inputfailure unchanged.
     */
    private void openFailureFile()
   {
      // open file
      try 
      {
         InputStream file = new FileInputStream("codigosdefalha.ser");
         InputStream buffer = new BufferedInputStream(file);
         // The ObjectInputStream constructor reads the serialization header at once, so an empty
         // or non-serialized file fails here with an IOException.
         inputfailure = new ObjectInputStream(buffer);
      }  // end try                                                                                                                                          
      catch (IOException ioException) 
      {
         System.err.println("Error opening file codigosdefalha.ser");
      } // end catch
   } 
   
    /**
     * Closing the ObjectInputStream also closes the buffered and file streams beneath it.
     */
    public void closeFailureFile()
   {
       try 
       {
           if (inputfailure != null)
               inputfailure.close();
       }
       catch (Exception e) 
       {
         System.err.println("Couldn't close file codigosdefalha.ser");
       }
   }
    
   /**
    * Reads records from the start of the file until one's code equals s, copies its fields, and
    * returns "anomalias_ugh0" plus the code's second character ("F3x" gives "anomalias_ugh03").
    * Reaching end of file logs and returns "". A ClassNotFoundException returns "" without
    * logging, and other I/O errors are logged and return "". The file is reopened and closed on
    * every call.
    */
   public String readFailureRecords(String s)
   {
       openFailureFile();
       FailureSerializableFile record = new FailureSerializableFile();
       // Fica vazia quando o codigo nao esta no arquivo, e ReportFailure entao nao usa os campos de outro codigo
       tabela = "";
       
   	 try 
         {
            // Records are read one at a time until a code matches, so lookup time grows with the
            // record's position in the file.
            do 
	    {
               record = (FailureSerializableFile) inputfailure.readObject();
            
            } while (!s.equals(record.getCode())); // end while
           
            codigo = record.getCode();
            descricao = record.getName();
            id_equipamento = record.getEquip();
            modo = record.getModo();
            causa = record.getCausa();
            deteccao = record.getDetection();
            severidade = record.getSeverity();
            tabela = "anomalias_ugh0"+ record.getTableNumber(codigo);
            setpoint = record.getSetpoint();
            
           
 
         } // end try
         catch (EOFException endOfFileException) 
	 {
            Logger.Log("Failure code " + s + " not found in codigosdefalha.ser");
         } // end catch
         catch (ClassNotFoundException classNotFoundException) 
	 {
         } // end catch
         catch (IOException ioException) 
         {
            Logger.Log(ioException.toString());
         } // end catch
         
         closeFailureFile(); 
        return tabela;
   } // end method readFailureRecords
   
}
