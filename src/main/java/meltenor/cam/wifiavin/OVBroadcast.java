/*
 * Listens on UDP port 3000 in a background thread started by onCreate and turns each matching
 * 32-byte datagram into a broadcast with action com.example.OV780wifi.devbd1 and extras ipaddr,
 * name and avol. The thread owns the socket and the multicast lock, and onDestroy stops it by
 * interrupting and then closing the socket.
 */
package meltenor.cam.wifiavin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class OVBroadcast  extends Service  {
    private Thread mThread;
    private recv_thread trecv;
    class recv_thread implements Runnable
    {
    	private DatagramSocket udpSocket=null;
    	private Boolean useudp=true;
    	public void OnCreate()
    	{
    	}
    	/**
    	 * Closing the socket makes a blocked receive throw, which is how the thread is woken on
    	 * shutdown.
    	 */
    	public void close()
    	{
    		if(useudp && udpSocket!=null)
    		{
    			udpSocket.close();
    		}  		
    	}
    	public void run()
    	{
    		 WifiManager.MulticastLock lock; 
    		 WifiManager wifi;
    		 wifi=(WifiManager)getSystemService(Context.WIFI_SERVICE);
    		 lock=wifi.createMulticastLock("test wifi");  		 
    		 Log.d("ov780wifi", "broadcast thread start");
    		 while(!Thread.currentThread().isInterrupted())
    		 {     		        				
    			 try
    			 {
    				 if(useudp)
    				 {
    					 // The socket is bound again on every outer pass after a receive failure,
    					 // and if binding fails the thread ends for good.
    					 udpSocket = new DatagramSocket(3000);
    				 }
    			 }
    			 catch (Exception e) 
    			 {
 		        	 Log.d("ov780wifi", "udp error:11"+"Service cannot bind p2000");
    			 	return;
    			 }    				

    			 byte[] recv=new byte[1024];
    			 DatagramPacket dataPacket=new DatagramPacket(recv,recv.length);
    			 while(true)
    			 { 
    				 //接收广播包
    				 try
    				 {
    					 if(useudp)
    					 {
	    					 // The multicast lock is held only while waiting for a packet.
	    					 lock.acquire();
	    					 udpSocket.receive(dataPacket);
	    					 lock.release();
    					 }
    					 else
    					 {
    						 Thread.sleep(500);
    					 }	
     					System.out.println(" ----------try udpSocket.receive(dataPacket)---------------");

    				 }
    				 catch (Exception e) 
    				 {
    					 Log.d("ov780wifi", "udp error:22"+"try Service recv exception");
		        		  e.printStackTrace();	
		        		  Log.d("ov780wifi", "udp error:33"+"try Service recv exception");
		        		  // Any receive error closes the socket and leaves the inner loop, and the
		        		  // outer loop then rebinds unless the thread was interrupted.
		        		  lock.release();
		        		  if(useudp)
		        		  {
		        			  udpSocket.close();
		        		  }
		        		  break;
		        	}		     
    				 //数据判断
    				 if(useudp)
    				 {
    					 // Datagrams of any other length are ignored.
    					 if(dataPacket.getLength()!=32)
    					 {
    						 continue;
    					 }
    				 }
    				 else
    				 {
    					 recv[0]=(byte)'l';
    					 recv[1]=(byte)'u';
    					 recv[2]=(byte)'z';
    					 recv[3]=(byte)'h';
    				 }
    				 // The packet is accepted when byte 0 is 'l' and at least one of bytes 1 to 3
    				 // matches 'u', 'z' or 'h'.
    				 if((recv[0]==(byte)'l')&&((recv[1]==(byte)'u')||(recv[2]==(byte)'z')||(recv[3]==(byte)'h')))
    				 {
    					 Intent intent=new Intent();
    					 intent.setAction("com.example.OV780wifi.devbd1");
    					 if(useudp)
    					 {
	    					  // Bytes 4 to 7 form the IPv4 address, and masking with 0xff turns
	    					  // signed bytes such as -64 back into 192.
	    					  String ipAddress=String.format("%d.%d.%d.%d", recv[4]&0xff,recv[5]&0xff,recv[6]&0xff,recv[7]&0xff);
		       				  intent.putExtra("ipaddr", ipAddress);
    					 }
    					 else
    					 {
    						  String ipAddress=String.format("%d.%d.%d.%d", 192,168,72,173);
        					  intent.putExtra("ipaddr", ipAddress);
    					 }
    					 System.out.println(" wifi is connected");
    					 int i=0;
    					 // The name is taken from bytes 8 to 23 and cut at the first zero byte, so
    					 // it is at most 16 bytes long.
    					 for(i=0;i<16;i++)
    					 {
    						 if(recv[8+i]==0)break;
    					 }
    					 byte[] name = new byte[i];
    					 for(i=0;i<name.length;i++)
    					 {
    						 name[i]=recv[8+i];
    					 }
    					 intent.putExtra("name", new String(name) );
		        		 // Bytes 24 and 25 form an unsigned big-endian value; for example, 0x01
		        		 // and 0x2C give 300.
		        		 int avol=((255&recv[24])<<8)|(255&recv[25]);
		        		 intent.putExtra("avol", avol);
		        		 sendBroadcast(intent);
    					 
    				 }
		        }
    		 }
    	}      
    }

    @Override 
    public IBinder onBind(Intent intent)
    {
    	Log.d("ov780wifi", "Service bind");
    	return null;
    }
    @Override 
    public boolean onUnbind(Intent intent)
    {
    	Log.d("ov780wifi", "Service unbind");
    	super.onUnbind(intent);
    	return false;
    }
    @Override  
    public void onCreate()
    {
    	Log.d("ov780wifi", "Service create");
    	super.onCreate();
    	trecv=new recv_thread();
        mThread = new Thread(trecv);
        mThread.start();
    }
    @Override 
    public void onStart(Intent intent,int startId)
    {
    	 Log.d("ov780wifi", "Service start");
    	 super.onStart(intent, startId);
    	 
    }

    @Override 
    public void onDestroy()
    {
    	 Log.d("ov780wifi", "Service destroy");
    	 // The interrupt comes first so that when close breaks the receive, the outer loop sees
    	 // the flag and exits instead of rebinding.
    	 mThread.interrupt();
    	 trecv.close();
    	 super.onDestroy();
    }
}
