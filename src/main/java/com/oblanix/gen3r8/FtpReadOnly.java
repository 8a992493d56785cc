/*
 * Drives an FTP control connection that logs in anonymously, switches to binary mode and records
 * the server's starting directory as root. Each list or retrieval changes into a directory below
 * root, opens a passive data socket to the control peer through the Connector, and sends LIST or
 * RETR. It then copies data under a byte cap and a one-hour deadline and reads the completion
 * reply. All calls share one control socket with its reader and writer and proceed one command at
 * a time.
 */
package com.oblanix.gen3r8;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Bounded anonymous read-only FTP client. */
public final class FtpReadOnly implements AutoCloseable{
  /**
   * Holds one parsed LIST line: the name, whether it is a directory, and the size field.
   */
  public static final class Entry{
    public final String name;public final boolean directory;public final long bytes;
    Entry(String name,boolean directory,long bytes){this.name=name;this.directory=directory;this.bytes=bytes;}
  }
  /**
   * Called after each chunk is written to the output; throwing from it aborts the transfer.
   */
  public interface Progress{void bytes(int newBytes)throws IOException;}
  /**
   * Opens both the control socket on port 21 and every data socket.
   */
  public interface Connector{Socket connect(String host,int port)throws IOException;}
  /**
   * Listings are capped at 10,000 entries and 2 MiB of raw text.
   */
  private static final int MAX_ENTRIES=10_000;private static final long MAX_LIST=2L*1024*1024;
  private final Socket control;private final BufferedReader r;private final BufferedWriter w;
  private final Connector connector;private final String peer;
  /**
   * Set once the server rejects EPSV with 500, 501, 502 or 504, so later transfers go straight to
   * PASV.
   */
  public final String root;private boolean epsvUnsupported=false;
  public FtpReadOnly(String host, Connector connector)throws IOException{
    this.connector=connector;
    // Data connections go to this address, and any host given in a PASV reply is ignored.
    control=connector.connect(host,21);peer=control.getInetAddress().getHostAddress();
    control.setSoTimeout(10_000);control.setTcpNoDelay(true);control.setReceiveBufferSize(65536);
    r=new BufferedReader(new InputStreamReader(control.getInputStream(),StandardCharsets.UTF_8));
    w=new BufferedWriter(new OutputStreamWriter(control.getOutputStream(),StandardCharsets.UTF_8));
    try{expect(reply(),220);String u=command("USER anonymous");expect(code(u)==331?command("PASS "):u,230);expect(command("TYPE I"),200);String p=command("PWD");expect(p,257);int a=p.indexOf('"'),b=p.lastIndexOf('"');if(a<0||b<=a)throw new IOException("FTP returned unreadable root");root=p.substring(a+1,b);if(!root.startsWith("/")||root.contains("\r")||root.contains("\n"))throw new IOException("Invalid FTP root");}catch(IOException e){control.close();throw e;}
  }
  /**
   * Uses a 5 s connect timeout and a 10 s read timeout, and closes the socket if any setup step
   * fails.
   */
  public static Socket connectDefault(String host,int port)throws IOException{Socket s=new Socket();try{s.setTcpNoDelay(true);s.setReceiveBufferSize(262144);s.connect(new InetSocketAddress(host,port),5000);s.setSoTimeout(10_000);return s;}catch(IOException e){s.close();throw e;}}
  /**
   * Replies shorter than three characters or with a non-numeric start become IOExceptions.
   */
  private static int code(String s)throws IOException{try{return Integer.parseInt(s.substring(0,3));}catch(Exception e){throw new IOException("Malformed FTP reply");}}
  private static void expect(String s,int expected)throws IOException{if(code(s)!=expected)throw new IOException("FTP rejected read operation: "+s);}
  private String boundedLine()throws IOException{
    // Reads up to LF and drops CR, with a cap of 65,536 characters. An unterminated final line is
    // returned as is, and null is returned only at end of stream with nothing read.
    StringBuilder s=new StringBuilder();for(int c;(c=r.read())!=-1;){if(c=='\n')return s.toString();if(c!='\r')s.append((char)c);if(s.length()>65_536)throw new IOException("FTP reply line too large");}if(s.length()==0)return null;return s.toString();
  }
  /**
   * A line such as "211-" starts a multi-line reply that ends at a line beginning with the same
   * code and a space. The reply is limited to 100 more lines and 64 KiB.
   */
  private String reply()throws IOException{String first=boundedLine();if(first==null||first.length()<3)throw new EOFException("FTP control connection closed");int c=code(first);StringBuilder b=new StringBuilder(first);if(first.length()>3&&first.charAt(3)=='-'){for(int i=0;i<100;i++){String l=boundedLine();if(l==null)throw new EOFException("Truncated FTP reply");b.append('\n').append(l);if(b.length()>65_536)throw new IOException("FTP reply too large");if(l.startsWith(c+" "))return b.toString();}throw new IOException("FTP reply has too many lines");}return first;}
  /**
   * Rejecting CR and LF stops one argument from adding a second command line. Only the listed
   * verbs may be sent.
   */
  private String command(String c)throws IOException{if(c.contains("\r")||c.contains("\n"))throw new IOException("Invalid FTP command argument");String verb=c.split(" ",2)[0];if(!Arrays.asList("USER","PASS","PWD","TYPE","CWD","PASV","EPSV","LIST","RETR","QUIT").contains(verb))throw new IOException("FTP command not allowed");w.write(c+"\r\n");w.flush();return reply();}
  /**
   * Accepts exactly one path component.
   */
  public static void safeName(String n)throws IOException{if(n==null||n.isEmpty()||n.equals(".")||n.equals("..")||n.contains("/")||n.contains("\\")||n.contains("\r")||n.contains("\n")||n.indexOf(0)>=0)throw new IOException("Unsafe remote file name");}
  /**
   * The path is joined below root with every segment checked, so "a/b" becomes "CWD /pub/a/b".
   * Empty segments from "a//b" or a trailing slash fail the check, and an empty or null path
   * changes to root itself.
   */
  private void cwd(String path)throws IOException{String target="CWD "+root+(root.endsWith("/")?"":"/")+(path==null||path.isEmpty()?"":path);if(path==null||path.isEmpty())target="CWD "+root;else{for(String n:path.split("/",-1))safeName(n);}expect(command(target),250);}
  /**
   * An EPSV reply has the form (|||port|) with the delimiter repeated. Without a 229 reply the
   * code falls back to PASV, where (10,0,0,1,195,80) gives 195*256+80=50000. Ports below 1024 are
   * rejected.
   */
  private Socket passive()throws IOException{int port;String epsv=epsvUnsupported?null:command("EPSV");if(epsv!=null&&code(epsv)==229){Matcher m=Pattern.compile("\\((.)(?:\\1){2}(\\d+)\\1\\)").matcher(epsv);if(!m.find())throw new IOException("Invalid EPSV reply");port=Integer.parseInt(m.group(2));}else{if(epsv!=null&&Arrays.asList(500,501,502,504).contains(code(epsv)))epsvUnsupported=true;String p=command("PASV");expect(p,227);Matcher m=Pattern.compile("\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(p);if(!m.find())throw new IOException("Invalid PASV reply");int p1=Integer.parseInt(m.group(5)),p2=Integer.parseInt(m.group(6));if(p1>255||p2>255)throw new IOException("Invalid passive port");port=p1*256+p2;}if(port<1024||port>65535)throw new IOException("Unsafe FTP passive port");Socket d=connector.connect(peer,port);d.setTcpNoDelay(true);d.setReceiveBufferSize(262144);return d;}
  /**
   * The path is split at its last slash. LIST changes into the whole path and sends no argument,
   * while RETR changes into the parent and names the file. The server must answer 125 or 150. If
   * the data copy fails, the data socket is closed and one reply is drained to keep the control
   * stream in step. After a successful copy, 226 or 250 is required. Exactly limit bytes passes
   * the size check.
   */
  private void retrieve(String path,String verb,OutputStream out,long limit,Progress progress)throws IOException{int slash=path.lastIndexOf('/');String dir=slash<0?"":path.substring(0,slash),name=slash<0?path:path.substring(slash+1);if(!verb.equals("LIST"))safeName(name);cwd(verb.equals("LIST")?path:dir);try(Socket d=passive()){String s=command(verb+(verb.equals("LIST")?"":" "+name));if(code(s)!=125&&code(s)!=150)throw new IOException("FTP transfer not accepted: "+s);long limitNs=60L*60*1_000_000_000,start=System.nanoTime();try(InputStream in=d.getInputStream()){byte[] b=new byte[262144];long total=0;for(int n;(n=in.read(b))!=-1;){total+=n;if(total>limit)throw new IOException("FTP transfer exceeds declared size/limit");if(System.nanoTime()-start>limitNs)throw new IOException("FTP transfer timed out");out.write(b,0,n);if(progress!=null)progress.bytes(n);}}catch(IOException e){d.close();try{reply();}catch(IOException ignored){}throw e;}}String done=reply();if(code(done)!=226&&code(done)!=250)throw new IOException("FTP transfer did not complete: "+done);}
  /**
   * Parses Unix-style listing lines, keeping everything after the time field as the name so spaces
   * survive. Blank lines, "total" lines, "." and ".." are skipped, and any other unrecognized line
   * fails the whole listing.
   */
  public List<Entry> list(String path)throws IOException{ByteArrayOutputStream os=new ByteArrayOutputStream();retrieve(path,"LIST",os,MAX_LIST,null);List<Entry> entries=new ArrayList<>();Pattern p=Pattern.compile("^([d-])\\S{9}\\s+\\d+\\s+\\S+\\s+\\S+\\s+(\\d+)\\s+\\S+\\s+\\d+\\s+\\S+\\s+(.*)$");for(String l:os.toString("UTF-8").split("\\r?\\n")){if(l.trim().isEmpty())continue;if(l.startsWith("total "))continue;Matcher m=p.matcher(l);if(!m.matches())throw new IOException("Unsupported FTP LIST entry");String n=m.group(3);if(n.equals(".")||n.equals(".."))continue;safeName(n);long size;try{size=Long.parseLong(m.group(2));}catch(NumberFormatException e){throw new IOException("Invalid FTP file size");}if(size<0)throw new IOException("Negative FTP file size");entries.add(new Entry(n,m.group(1).equals("d"),size));if(entries.size()>MAX_ENTRIES)throw new IOException("FTP directory exceeds"+MAX_ENTRIES+"entries");}return entries;}
  /**
   * Buffers the whole file in memory, capped at limit bytes.
   */
  public byte[] readSmall(String path,int limit)throws IOException{ByteArrayOutputStream b=new ByteArrayOutputStream();retrieve(path,"RETR",b,limit,null);return b.toByteArray();}
  /**
   * out is not closed and remains owned by the caller.
   */
  public void download(String path,OutputStream out,long limit,Progress progress)throws IOException{retrieve(path,"RETR",out,limit,progress);}
  /**
   * QUIT is best effort, and the control socket is closed in every case.
   */
  @Override public void close()throws IOException{try{command("QUIT");}catch(IOException ignored){}finally{control.close();}}
}
