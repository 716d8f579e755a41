/*
 * Stand-in for the OV780 WiFi camera, a device that can't be had. Run it with no build:
 *   java stubs/camera/Camera.java PICTURE [WAV]
 * Every second it announces itself on UDP 127.0.0.1:3000 as the camera does (32 bytes: 'l','u','z','h';
 * its IPv4 address at bytes 4-7; its name at 8-23, zero-ended; avol at 24-25). On TCP 127.0.0.1:3000 it
 * streams PICTURE, scaled to the size the client asks, as little-endian RGB565 frames five times a second,
 * and the WAV's 16-bit PCM as sound when one is given; it prints each command and acknowledges it.
 *
 * Wire format, both ways: 1 byte type, 4 bytes big-endian payload length, the payload.
 *   from the client: 'S' width(4 BE) height(4 BE)  - send frames of this size
 *                    'C' bytes                     - a command for the camera
 *   to the client:   'F' width(4 BE) height(4 BE) RGB565 little-endian pixels
 *                    'A' rate(4 BE) channels(4 BE) 16-bit little-endian PCM
 *                    'K' bytes                     - the acknowledgement of a command
 */
package camera;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class Camera {
	static final int PORT = 3000;
	static final String NAME = "OV780";
	static BufferedImage picture;
	static byte[] pcm;
	static int rate;
	static int channels;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/camera/Camera.java PICTURE [WAV]");
			System.exit(2);
		}
		picture = ImageIO.read(new File(args[0]));
		if (picture == null) {
			throw new IOException("not a picture: " + args[0]);
		}
		if (args.length > 1) {
			AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[1]));
			AudioFormat f = in.getFormat();
			if (f.getSampleSizeInBits() != 16 || f.isBigEndian()) {
				throw new IOException("not 16-bit little-endian PCM: " + args[1]);
			}
			pcm = in.readAllBytes();
			rate = (int) f.getSampleRate();
			channels = f.getChannels();
		}
		InetAddress host = InetAddress.getByName("127.0.0.1");
		ServerSocket server = new ServerSocket(PORT, 4, host);
		Thread announce = new Thread(() -> announce(host));
		announce.setDaemon(true);
		announce.start();
		System.out.println("camera " + NAME + " on 127.0.0.1:" + PORT);
		while (true) {
			Socket client = server.accept();
			System.out.println("client connected");
			new Thread(() -> serve(client)).start();
		}
	}

	static void announce(InetAddress host) {
		byte[] packet = new byte[32];
		System.arraycopy("luzh".getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 4);
		System.arraycopy(host.getAddress(), 0, packet, 4, 4);
		byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(name, 0, packet, 8, name.length);
		packet[25] = (byte) (pcm != null ? 1 : 0);
		try (DatagramSocket udp = new DatagramSocket()) {
			while (true) {
				udp.send(new DatagramPacket(packet, packet.length, host, PORT));
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void serve(Socket client) {
		int[] size = new int[2];
		try (Socket s = client) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			Thread sender = new Thread(() -> stream(out, size));
			sender.setDaemon(true);
			sender.start();
			while (true) {
				int type = in.readByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (type == 'S' && data.length == 8) {
					synchronized (size) {
						size[0] = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
						size[1] = (data[4] & 255) << 24 | (data[5] & 255) << 16 | (data[6] & 255) << 8 | data[7] & 255;
					}
					System.out.println("size " + size[0] + "x" + size[1]);
				} else if (type == 'C') {
					String command = new String(data, StandardCharsets.ISO_8859_1);
					System.out.println("command " + command);
					send(out, 'K', ("ACK " + command).getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		} catch (IOException e) {
			System.out.println("client gone");
		}
	}

	// every 100 ms a tenth of a second of sound, every 200 ms a frame
	static void stream(DataOutputStream out, int[] size) {
		int chunk = pcm == null ? 0 : rate / 10 * channels * 2;
		int pos = 0;
		byte[] frame = null;
		int frameWidth = 0, frameHeight = 0;
		try {
			for (int tick = 0;; tick++) {
				if (chunk > 0 && pcm.length >= chunk) {
					if (pos + chunk > pcm.length) {
						pos = 0;
					}
					byte[] data = new byte[8 + chunk];
					putInt(data, 0, rate);
					putInt(data, 4, channels);
					System.arraycopy(pcm, pos, data, 8, chunk);
					pos += chunk;
					send(out, 'A', data);
				}
				int w, h;
				synchronized (size) {
					w = size[0];
					h = size[1];
				}
				if (tick % 2 == 0 && w > 0 && h > 0) {
					if (w != frameWidth || h != frameHeight) {
						frame = frame(w, h);
						frameWidth = w;
						frameHeight = h;
					}
					send(out, 'F', frame);
				}
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client is gone
		}
	}

	static byte[] frame(int w, int h) {
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		scaled.createGraphics().drawImage(picture, 0, 0, w, h, null);
		byte[] data = new byte[8 + w * h * 2];
		putInt(data, 0, w);
		putInt(data, 4, h);
		int i = 8;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = scaled.getRGB(x, y);
				int p = (rgb >> 8 & 0xf800) | (rgb >> 5 & 0x07e0) | (rgb >> 3 & 0x001f);
				data[i++] = (byte) p;
				data[i++] = (byte) (p >> 8);
			}
		}
		return data;
	}

	static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}

	static void send(DataOutputStream out, char type, byte[] data) throws IOException {
		synchronized (out) {
			out.writeByte(type);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}
}
