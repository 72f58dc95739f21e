/*
 * Slices lines out of a memory-mapped book file, finds chapter headings, and reads book files into
 * strings. The byte readers look for the LF byte, or LF followed by 00 when the data starts with
 * FF FE. Each scan has a step budget kept in the static scanBudget and backScanBudget fields. A
 * slice taken after the file start gets a two-byte mark prefixed so it decodes on its own.
 * processChapters walks the mapped file through readNextLineBytes, and processChaptersText walks a
 * decoded string through substringLine. Both insert a Chapter per heading through the DAO and post
 * throttled BookStatusEvent progress over EventBus.
 */
package unnamed;

import android.util.Log;

import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class ReaderUtils {

    private static final String TAG = "Reader.Utils";

    /**
     * 判断字节流是否为Unicode
     *
     * @param charSet 字符集
     * @param len     字节流长度
     * @param buffer  字节流
     * @return 返回是否是Unicode字符集
     */
    public static boolean isUnicode(String charSet, long len, MappedByteBuffer buffer) {

        // True only when the charset name is exactly "Unicode", len is at least 2 and the mapped
        // data starts with bytes FF FE; any other case gives false.
        if ("Unicode".equals(charSet)) {
            if (len > 1 && buffer.get(0) == -1 && buffer.get(1) == -2) {
                return true;
            }
        }

        return false;
    }


    /**
     * 读取指定区间的字节流
     *
     * @param charSet 字符集
     * @param len     字节流长度
     * @param buffer  字节流
     * @param start   开始位置
     * @param end     结束位置
     * @return 返回字节流
     */
    public static byte[] readBytes(String charSet, long len, MappedByteBuffer buffer, int start, int end) {

        //是否为Unicode
        boolean unicode = isUnicode(charSet, len, buffer);

        //需要读取的字节数
        int size = (int) (Math.min(len, end) - start);

        // The byte count is min(len, end) minus start, so an end past the file is clipped: start
        // 10, end 20, len 15 gives 5 bytes.
        byte[] result;

        // A Unicode slice that starts after byte 0 lacks the file's own mark, so FF FE is
        // prepended; at start 0 the mark is already the first two bytes. With the 5-byte example
        // the array is 7 long.
        if (unicode && start != 0) {

            //添加UNICODE的标志位
            result = new byte[size + 2];
            result[0] = -1;
            result[1] = -2;

            //将有用的字节写入数据
            for (int index = 0; index < size; index++) {
                // Absolute get(int) reads leave the buffer's position unchanged.
                result[index + 2] = buffer.get(start + index);
            }

        } else {
            result = new byte[size];

            //将有用的字节写入数据
            for (int index = 0; index < size; index++) {
                result[index] = buffer.get(start + index);
            }
        }

        return result;
    }


    //寻找0x0A字符时剩余的扫描次数
    public static int scanBudget = 0;

    /**
     * ->读取下一行字节流
     *
     * @param charSet  字符集
     * @param len      字节流长度
     * @param buffer   字节流
     * @param position 需要获取到的开始字节流位置
     * @param isSplit  判断是否需要切割到符合的符号的位置
     * @return 返回字节流
     */
    public static byte[] readNextLineBytes(String charSet, long len, MappedByteBuffer buffer, int position, boolean isSplit) {

        //是否为Unicode
        boolean unicode = isUnicode(charSet, len, buffer);

        //寻找0x0A字符时次数
        scanBudget = isSplit ? 200 : 2000;

        //结束位置
        int end = position;

        //停止扫描的条件：结束位置大于文件大小；查找的次数用完；非Unicode 字符集找到0x0A；Unicode字符集找到0x0A00
        while (end < len && scanBudget > 0) {

            // The test below reads byte end and moves end past it, so a non-Unicode hit keeps the
            // LF in the slice; in the Unicode case the following 00 is taken too, so the line ends
            // in 0A 00.
            boolean findFlag = false;

            //非Unicode字符集读取到字节0x0A表示此行结束
            if (buffer.get(end++) == 0x0A) {
                //非Unicode寻找到换行符停止查找
                if (!unicode) {
                    findFlag = true;

                } else {
                    //Unicode需要紧跟字节0x00才算找到换行, 找到时补齐一个字节
                    if (end < len && buffer.get(end) == 0) {
                        end++;
                        findFlag = true;
                    }
                }
            }

            // Breaking before the decrement leaves scanBudget above zero whenever a line end is
            // found, which the check after the loop relies on. Example: split mode with an LF as
            // the 50th byte leaves scanBudget at 151. Reaching len with budget left also counts as
            // a whole line.
            if (findFlag) {
                break;
            }

            //降低扫描次数计数
            scanBudget--;
        }


        //结束后获取的字节流数组
        byte[] result = new byte[end - position];

        // For Unicode past offset 0 the array is rebuilt two bytes longer with FF FE in front, so
        // position 100 and end 140 give 42 bytes; callers subtract 2 to get the bytes taken from
        // the file.
        if (unicode && position != 0) {

            //添加UNICODE的标志位
            result = new byte[result.length + 2];
            result[0] = -1;
            result[1] = -2;

            //将有用的字节写入数据
            for (int index = 0; index < end - position; index++) {
                result[index + 2] = buffer.get(position + index);
            }

        } else {
            //将有用的字节写入数据
            for (int index = 0; index < end - position; index++) {
                result[index] = buffer.get(position + index);
            }
        }


        // Stays null unless the budget ran out; a non-null value is what the method returns
        // instead of result.
        byte[] endBytes = null;

        //如果推出while循环时scanBudget为0则有可能是截断的字符串
        if (scanBudget == 0) {

            // With the budget used up the last character may be cut. The full slice is decoded
            // once to count characters, then 1 to 4 bytes are dropped from the end in turn, and
            // the first trim that changes the count is kept. If none changes it, endBytes is 4
            // bytes shorter than result. If the charset name is rejected at the first decode,
            // endBytes stays null and result is returned.
            try {
                //需要准确计算每个字符,长度有可能截断
                int total = new String(result, charSet).length();

                for (int index = 1; index <= 4; index++) {
                    //原始总长度缺掉几位字节
                    endBytes = new byte[result.length - index];

                    //unicode
                    if (unicode) {
                        //添加UNICODE的标志位
                        endBytes[0] = (byte) 0xFF;
                        // The copy starts after the mark at offset 2, so only tail bytes are
                        // dropped.
                        endBytes[1] = (byte) 0xFE;

                        //添加需要的UNICODE字节
                        System.arraycopy(result, 2, endBytes, 2, endBytes.length - 2);

                    } else {
                        System.arraycopy(result, 0, endBytes, 0, endBytes.length);
                    }

                    //缺掉字节后字符数发生变化时停止
                    if (new String(endBytes, charSet).length() != total) {
                        break;
                    }
                }


            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
            }
        }


        if (endBytes != null) {

            //需要切割到合适的标点符号位置
            if (isSplit) {

                try {
                    // The trimmed slice is decoded and cut after the first CRLF (2 characters
                    // added) or, with none, just after the first of 。 . ， , in that order, then
                    // re-encoded. For example "ab。cd" becomes "ab。". With no such mark the trimmed
                    // bytes are kept as they are.
                    String str = new String(endBytes, charSet);


                    //寻找合适的符号位置
                    int targetIndex = str.indexOf("\r\n");//用/r/n回车

                    if (targetIndex == -1) {
                        //再寻找。号位置
                        targetIndex = str.indexOf("。");
                        if (targetIndex == -1) {
                            targetIndex = str.indexOf(".");
                        }

                        //再寻找，号位置
                        if (targetIndex == -1) {
                            targetIndex = str.indexOf("，");
                        }

                        if (targetIndex == -1) {
                            targetIndex = str.indexOf(",");
                        }

                        //再次增加
                        if (targetIndex != -1) {
                            targetIndex++;
                        }


                    } else {
                        //增加二位
                        targetIndex += 2;
                    }

                    if (targetIndex != -1) {
                        endBytes = str.substring(0, targetIndex).getBytes(charSet);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // A decode failure here returns the untrimmed result.
                    return result;
                }


            }


            // 将字节数据返回
            return endBytes;
        }

        // Reached when a line end or the end of the file stopped the scan.
        return result;
    }


    /**
     * 获取字符串
     *
     * @param str     字符串
     * @param off     开始位置
     * @param isSplit 是否切割到合适的标点符号位置
     * @return 字符串
     */
    public static String substringLine(String str, int off, boolean isSplit) {

        // Returns the text from off. In split mode the search covers at most 100 characters and
        // ends after the first CRLF or, with none, the first of 。 . ， , in that order. Otherwise
        // it runs through the first CRLF, or to the end of str. For example "ab\r\ncd" at off 0 gives "ab\r\n".
        int length = 0;

        String temp = null;

        if (isSplit) {

            // The split search window is at most 100 characters from off, shorter near the end of
            // str.
            temp = str.substring(off, Math.min(off + 100, str.length()));

            //寻找合适的符号位置
            length = temp.indexOf("\r\n");//用/r/n回车

            if (length == -1) {
                //再寻找。号位置
                length = temp.indexOf("。");
                if (length == -1) {
                    length = temp.indexOf(".");
                }

                //再寻找，号位置
                if (length == -1) {
                    length = temp.indexOf("，");
                }

                if (length == -1) {
                    length = temp.indexOf(",");
                }

                //再次增加
                if (length != -1) {
                    length++;
                }

            } else {
                //增加二位
                length += 2;
            }

        } else {
            temp = str.substring(off);
            length = temp.indexOf("\r\n");
        }

        if (length != -1) {

            if (isSplit) {
                // In split mode length already counts the terminator, 2 for CRLF or 1 for a
                // punctuation mark. The plain branch below adds 2 for the CRLF that indexOf points
                // at.
                return str.substring(off, off + length);
            }

            return str.substring(off, off + length + 2);
        }

        // With no mark found, split mode returns the whole window of up to 100 characters.
        return isSplit ? temp : str.substring(off);
    }


    //向前寻找0x0A字符时剩余的扫描次数
    public static int backScanBudget = 0;

    /**
     * <-读取上一行字节流
     *
     * @param charSet  字符集
     * @param len      字节流长度
     * @param buffer   字节流
     * @param position 需要获取到的结束字节流位置
     * @return 返回字节流
     */
    public static byte[] readPrevLineBytes(String charSet, long len, MappedByteBuffer buffer, int position) {

        //是否为Unicode
        boolean unicode = isUnicode(charSet, len, buffer);

        //结束位置（最后一个字节）
        int end = position - 1;

        //当前扫描位置
        int read = end;

        //寻找0x0A字符时次数
        backScanBudget = 2000;

        //停止扫描的条件：到达文件开始位置；查找的次数用完；非Unicode 字符集找到0x0A；Unicode字符集找到0x0A00
        while (read > 0 && backScanBudget > 0) {

            //找到达换行符号时
            if (buffer.get(read) == 0x0A) {
                // An LF at end is the terminator of the line ending at position, so it is passed
                // over and the scan goes on backwards. Any earlier LF ends the previous line, and
                // begin becomes the byte after it.
                if (!unicode) {

                    //如果不是第一个位置找的换行符则+1开始位置
                    if (read != end) {
                        read = read + 1;
                        break;
                    }

                } else {
                    //Unicode时,需要继续找 开始位置字节0x00
                    if (read != position - 2 && buffer.get(read + 1) == 0) {
                        // Moves past 0A 00 so begin is the first byte after the previous line's
                        // terminator. The pair at position - 2 is this line's own end and is
                        // passed over.
                        read = read + 1 + 1;
                        break;
                    }
                }
            }

            //读取前一个字节
            read--;

            //降低扫描次数计数
            backScanBudget--;
        }

        //开始位置
        int begin = read;


        //结束后获取的字节流数组
        byte[] result = new byte[position - begin];


        //不为第一行时
        if (unicode && begin > 0) {

            //添加UNICODE的标志位
            result = new byte[result.length + 2];
            // The mark is added only when begin > 0. begin is 0 when the loop stopped at read 0,
            // since byte 0 is never tested, and then the file's own mark is already included.
            result[0] = -1;
            result[1] = -2;

            //将有用的字节写入数据
            for (int index = 0; index < position - begin; index++) {
                result[index + 2] = buffer.get(begin + index);
            }

        } else {
            //将有用的字节写入数据
            for (int index = 0; index < position - begin; index++) {
                result[index] = buffer.get(begin + index);
            }
        }


        //如果退出while循环时backScanBudget为0则有可能是截断的字符串
        if (backScanBudget == 0) {

            // A used-up budget means the slice may start mid-character. With no line end in reach,
            // 2000 steps leave read at position - 2001, so the slice holds 2001 bytes. 1 to 4
            // bytes are then dropped from the front, and the first trim whose decoded character
            // count differs is returned at once. If none differs, the full slice is returned.
            try {
                //需要准确计算每个字符,长度有可能截断
                int total = new String(result, charSet).length();

                for (int index = 1; index <= 4; index++) {
                    //原始总长度减掉几位字节
                    byte[] trimmedBytes = new byte[result.length - index];

                    //unicode
                    if (unicode) {


                        //添加UNICODE的标志位
                        trimmedBytes[0] = (byte) 0xFF;
                        trimmedBytes[1] = (byte) 0xFE;

                        //添加需要的UNICODE字节
                        System.arraycopy(result, 2 + index, trimmedBytes, 2, trimmedBytes.length - 2);

                    } else {
                        // Dropping index bytes from the front. The Unicode branch above keeps the
                        // mark and skips index bytes after it.
                        System.arraycopy(result, index, trimmedBytes, 0, trimmedBytes.length);
                    }

                    //缺掉字节后字符数发生变化时返回
                    if (new String(trimmedBytes, charSet).length() != total) {
                        return trimmedBytes;
                    }
                }


            } catch (UnsupportedEncodingException e) {
                // A rejected charset name skips trimming and returns the full slice.
                Log.e(TAG, e.getMessage());
            }
        }

        return result;
    }


    /**
     * 处理Chapter章
     *
     * @param charSet  字符集
     * @param len      字节流长度
     * @param buffer   字节流
     * @param dao      Chapter Dao
     * @param bookInfo Book对象
     * @param pos      开始位置
     */
    public static void processChapters(String charSet, long len, MappedByteBuffer buffer, ChapterDao dao, Book bookInfo, int pos) {

        // Each line is read in non-split mode with a 2000-byte budget, and every pass advances pos
        // by at least one byte or ends the scan.
        Log.d(TAG, "processChapters, path = " + bookInfo.getBookPath() + ", begin");

        // A heading is 第, one to seven characters, then 章 or 回, optionally a space or tab and the
        // rest of the title, then CRLF. A line ending in a bare LF never matches.
        // processChaptersText uses the same pattern.
        Pattern p = Pattern.compile("第.{1,7}[章回]([ \t].*)?\r\n");
        Matcher m;
        String s;
        byte[] temp;

        Chapter chapter = null;
        // A scan resumed past 0 follows chapters already stored, so it adds no file-named chapter.
        int count = pos > 0 ? 1 : 0;

        //上次通知进度的时间
        Long lastProgressTime = null;

        while (pos < len) {

            //读取一行字节
            temp = ReaderUtils.readNextLineBytes(charSet, len, buffer, pos, false);


            try {
                //将字节转换成字符串
                s = new String(temp, bookInfo.getCharSet());

                //根据正在表达式判断这一行是否是章节、以及章节标题
                m = p.matcher(s);

                if (!m.find()) {

                    // A Unicode line read past offset 0 carries the two prefixed mark bytes, so
                    // pos advances only by the file bytes: a 42-byte array from a 40-byte line
                    // moves pos by 40.
                    if (!isUnicode(charSet, len, buffer) || pos == 0) {
                        pos += temp.length;
                    } else {
                        pos += temp.length - 2;
                    }

                } else if (bookInfo != null) {

                    //第一个查找到的位置
                    int index = m.start();

                    //第一个查找到的标题
                    String result = m.group();

                    //下一行的开始位置
                    int next;

                    //如果不是UNICODE的第一行,计算偏移-2位,否则直接如（result.getBytes().length是求出这个字符在文件中的字节数），
                    if (index > 0) {

                        // next is pos plus the encoded length of the text before the match and of
                        // the match, which ends in CRLF, so it points just past the heading line.
                        // In the Unicode case past offset 0, 2 bytes are subtracted for each
                        // encoded piece, the same correction as for temp.
                        String preStr = s.substring(0, index);

                        if (!isUnicode(charSet, len, buffer) || pos == 0) {
                            next = pos + (preStr.getBytes(bookInfo.getCharSet()).length + result.getBytes(bookInfo.getCharSet()).length);
                        } else {
                            next = pos + (preStr.getBytes(bookInfo.getCharSet()).length - 2 + result.getBytes(bookInfo.getCharSet()).length - 2);
                        }

                    } else {

                        // Match at the line start: non-Unicode, pos 1000 and a 20-byte heading
                        // give next 1020.
                        if (!isUnicode(charSet, len, buffer) || pos == 0) {
                            next = pos + result.getBytes(bookInfo.getCharSet()).length;
                        } else {
                            next = pos + result.getBytes(bookInfo.getCharSet()).length - 2;
                        }

                    }

                    //如果第一个章节不是首页,所以需要补第一章:简章节为按照文件名命名
                    if (count == 0 && pos > 0) {

                        // The first heading of a fresh scan lies past offset 0. A chapter at
                        // position 0 is inserted ahead of it to cover the leading text, named
                        // after the book file without its last extension, so "tale.txt" becomes
                        // "tale".
                        chapter = new Chapter();

                        String titleStr = bookInfo.getBookName();
                        int end = titleStr.lastIndexOf(".");

                        if (end != -1) {
                            titleStr = titleStr.substring(0, end);
                        }

                        chapter.setTitle(titleStr);
                        chapter.setPosition(0);
                        chapter.setIsRead(false);
                        chapter.setBook(bookInfo);

                        //插入
                        dao.insert(chapter);

                        //计数加1
                        count++;

                    }

                    //当前章节信息
                    chapter = new Chapter();

                    //填充属性
                    chapter.setTitle(result);
                    // The stored position is the line start pos, not the offset of 第 within the
                    // line.
                    chapter.setPosition(pos);
                    chapter.setIsRead(false);
                    chapter.setBook(bookInfo);

                    //插入数据库
                    dao.insert(chapter);

                    //计数加1
                    count++;

                    pos = next;
                }


            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Book encoding is not supported");
                // No line of the book can be decoded, so the scan ends here.
                break;
            }


            //如果已经多余1s，则告知用户绘制处理进度
            long currentTime = System.currentTimeMillis();
            // The first pass always posts because lastProgressTime starts null; later posts come
            // at most once per second. Progress is the percent of bytes passed, e.g. pos 5000 of
            // len 20000 gives 25.
            if (lastProgressTime == null || currentTime - lastProgressTime >= 1000) {

                lastProgressTime = currentTime;//记录执行时间

                //重新绘制当前进度
                BookStatusEvent bookStatusEvent = new BookStatusEvent();
                bookStatusEvent.setProgress((int) (100.0 * pos / len));
                bookStatusEvent.setStatus(1);
                bookStatusEvent.setBookId(bookInfo.getId());

                //更新进度条
                EventBus.getDefault().post(bookStatusEvent);

            }


        }

        //如果脱出循环还是为0,则说明循环中没有执行.所以需要构建默认的章节. 简章节为按照文件名命名
        if (count == 0) {

            //第一章信息
            chapter = new Chapter();

            // Only a scan that started at 0 and found no heading gets here, because a resumed scan
            // starts count at 1. The whole book becomes one chapter at position 0 named after the
            // file.
            String titleStr = bookInfo.getBookName();
            int end = titleStr.lastIndexOf(".");

            if (end != -1) {
                titleStr = titleStr.substring(0, end);
            }

            chapter.setTitle(titleStr);
            chapter.setPosition(0);
            chapter.setIsRead(false);
            chapter.setBook(bookInfo);

            //插入数据库
            dao.insert(chapter);
        }


        Log.d(TAG, "processChapters, path = " + bookInfo.getBookPath() + ", end");
    }



    /**
     * 读文件
     *
     * @return String
     */
    public static String readBookText(Book bookInfo) {

        String result = "";

        File bookFile = new File(bookInfo.getBookPath());


        if (!bookFile.exists()) {
            return result;
        }


        // Reads the whole file into memory in 1024-byte chunks and decodes it in one pass. An
        // unknown charset name throws UnsupportedEncodingException, which is an IOException, so
        // the method then returns an empty string.
        try (InputStream instream = new FileInputStream(bookFile)) {

            byte[] buffer = new byte[1024];

            ByteArrayOutputStream outstream = new ByteArrayOutputStream();

            int len = -1;
            while ((len = instream.read(buffer)) != -1) {
                outstream.write(buffer, 0, len);
            }

            return new String(outstream.toByteArray(), bookInfo.getCharSet());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 读取文件开头到当前阅读位置的内容
     * @param bookInfo Book对象
     * @return String
     */
    public static String readBookTextFromPosition(Book bookInfo) {

        String result = "";

        File bookFile = new File(bookInfo.getBookPath());


        if (!bookFile.exists()) {
            return result;
        }


        try (InputStream instream = new FileInputStream(bookFile)) {

            byte[] buffer = new byte[1024];

            ByteArrayOutputStream outstream = new ByteArrayOutputStream();

            // Only the first getCurrentPosition bytes are kept. Each chunk adds min(pos, len)
            // bytes, and once the target is reached pos is 0, so later chunks add nothing while
            // the file is still read to its end. With pos 2500 and full 1024-byte reads: 1024 kept
            // (1476 left), then 1024 (452 left), then 452, then 0.
            int len = -1;

            //要偏移的位置
            int pos = bookInfo.getCurrentPosition();

            Log.d(TAG, "file = "+bookInfo.getBookPath()+", current position = "+bookInfo.getCurrentPosition());


            //读取到当前位置为止的内容
            while ((len = instream.read(buffer)) != -1) {


                //填充0 到 len和pos之间的最小值
                outstream.write(buffer, 0, pos>len?len:pos);

                //剩余偏移大于本次读取的长度
                if(pos>len){

                    //偏移减去本次读取的长度
                    pos -= len;

                    //跳过
                    continue;
                }

                //已到达当前位置，之后不再写入
                pos = 0;
            }

            // The kept byte prefix is decoded with the book's charset.
            return new String(outstream.toByteArray(), bookInfo.getCharSet());

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 处理Chapter章
     *
     * @param len      文本长度
     * @param bookText 文本
     * @param dao      Chapter Dao
     * @param bookInfo Book对象
     * @param pos      开始位置
     */
    public static void processChaptersText(int len, String bookText, ChapterDao dao, Book bookInfo, int pos) {

        Log.d(TAG, "processChaptersText, path = " + bookInfo.getBookPath() + ", begin");

        Pattern p = Pattern.compile("第.{1,7}[章回]([ \t].*)?\r\n");
        Matcher m;

        // A scan resumed past 0 follows chapters already stored, so it adds no file-named chapter.
        int count = pos > 0 ? 1 : 0;
        String lineText;

        Chapter chapter = null;

        //上次通知进度的时间
        Long lastProgressTime = null;

        // Works like processChapters but on decoded text. pos, len and stored positions are
        // character offsets, and substringLine returns text through the next CRLF, so no mark or
        // byte correction is needed.
        while (pos < len) {

            //读取一行
            lineText  = ReaderUtils.substringLine(bookText, pos, false);

            //根据正在表达式判断这一行是否是章节、以及章节标题
            m = p.matcher(lineText);

            if (!m.find()) {

                // Adds the length of the returned line, which is at least one character while pos
                // is inside bookText.
                pos += lineText.length();

            } else if (bookInfo != null) {

                //第一个查找到的位置
                int index = m.start();

                //第一个查找到的标题
                String result = m.group();

                //计算下一行的开始位置
                int next;

                if (index > 0) {

                    String preStr = lineText.substring(0, index);
                    // next points just past the heading's CRLF: pos 300, 5 characters before the
                    // match and a 12-character heading give 317.
                    next = pos + (preStr.length() + result.length());

                } else {
                    next = pos + result.length();
                }

                //如果第一个章节不是首页,所以需要补第一章:简章节为按照文件名命名
                if (count == 0 && pos > 0) {

                    // Same file-named chapter at position 0 as in processChapters, for a first
                    // heading found past character 0.
                    chapter = new Chapter();

                    String titleStr = bookInfo.getBookName();
                    int end = titleStr.lastIndexOf(".");

                    if (end != -1) {
                        titleStr = titleStr.substring(0, end);
                    }

                    chapter.setTitle(titleStr);
                    chapter.setPosition(0);
                    chapter.setIsRead(false);
                    chapter.setBook(bookInfo);

                    //插入
                    dao.insert(chapter);

                    //计数加1
                    count++;

                }

                //当前章节信息
                chapter = new Chapter();

                //填充属性
                chapter.setTitle(result);
                // Stored as the character offset of the line start.
                chapter.setPosition(pos);
                chapter.setIsRead(false);
                chapter.setBook(bookInfo);

                //插入数据库
                dao.insert(chapter);

                //计数加1
                count++;

                pos = next;
            }

            //如果已经多余1s，则告知用户绘制处理进度
            long currentTime = System.currentTimeMillis();
            // Same once-per-second throttle, here as a percent of characters passed.
            if (lastProgressTime == null || currentTime - lastProgressTime >= 1000) {

                lastProgressTime = currentTime;//记录执行时间

                //重新绘制当前进度
                BookStatusEvent bookStatusEvent = new BookStatusEvent();
                bookStatusEvent.setProgress((int) (100.0 * pos / len));
                bookStatusEvent.setStatus(1);
                bookStatusEvent.setBookId(bookInfo.getId());

                //更新进度条
                EventBus.getDefault().post(bookStatusEvent);

            }

        }

        //如果脱出循环还是为0,则说明循环中没有执行.所以需要构建默认的章节. 简章节为按照文件名命名
        if (count == 0) {

            //第一章信息
            chapter = new Chapter();

            // A book with no heading, scanned from 0, becomes one chapter named after the file.
            String titleStr = bookInfo.getBookName();
            int end = titleStr.lastIndexOf(".");

            if (end != -1) {
                titleStr = titleStr.substring(0, end);
            }

            chapter.setTitle(titleStr);
            chapter.setPosition(0);
            chapter.setIsRead(false);
            chapter.setBook(bookInfo);

            //插入数据库
            dao.insert(chapter);
        }


        Log.d(TAG, "processChaptersText, path = " + bookInfo.getBookPath() + ", end");
    }

}
