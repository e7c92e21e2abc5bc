/*
 * Adds two list operations to archive-transfer bills: a preview that batch-prints the contract
 * approval bills linked to one selected transfer, and an export that turns each selected bill with
 * status C into a tar archive. The export path runs from afterDoOperation through createXml into
 * zipFiles, which writes one folder per file or contract item with its attachments and an eep.xml
 * built by createXML from the getMaplevel map tree. zipFiles then calls uploadingFtp, which stores
 * the tar, hashes the stored copy with MD5 and posts the remote path, bill id and hash to an HTTP
 * endpoint, before createXml offers the same bytes as a browser download. Three maps keyed alike
 * (parameterMaps, attInputStream, attnames) carry each item's fields, attachment streams and tar
 * names between these steps, and attInputStream's key order fixes the folder numbering.
 */
package com.torvilix.cbc.deptmanage.formplugin.list;

import com.alibaba.fastjson.JSON;
import com.alipay.api.internal.util.file.IOUtils;
import com.torvilix.cbd.common.util.CBDUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.print.PrintJob;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.sdk.util.KHttpClientUtils;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.WfUtils;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 归档清册上传ftp
 */
public class FiletransferListFormPlugin extends AbstractListPlugin {

    /**
     * Every message in this class, progress and failure alike, is written at error level.
     */
    private static final Log logger = LogFactory.getLog(FiletransferListFormPlugin.class);

    /**
     * Adds no filter of its own, so the list shows exactly what the base class filter allows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    /**
     * Acts only on the capprintpreview key before the operation runs; every other key just reaches
     * the base class.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate) e.getSource();
        String key = source.getOperateKey();
        ListSelectedRowCollection listSelectedData = e.getListSelectedData();
        //合同审批单打印
        if ("capprintpreview".equals(key)) {
            // Only the first selected row is used; any further selected rows are ignored by the
            // preview.
            Object primaryKeyValue = listSelectedData.get(0).getPrimaryKeyValue();
            // The full transfer bill is loaded so that its contract entry collection can be
            // walked.
            DynamicObject filetransfer = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "jrx_filetransfer");
            DynamicObjectCollection contractinfoent = filetransfer.getDynamicObjectCollection("jrx_contractinfoent");
            List<Object> list = new ArrayList<>();
            for (DynamicObject con : contractinfoent) {
                DynamicObject con_reference = con.getDynamicObject("jrx_con_reference");
                // Each contract entry is matched to an approval bill whose jrx_cno equals the
                // referenced contract's number; an entry with no match adds nothing to the print
                // list.
                DynamicObject capproval = QueryServiceHelper.queryOne("jrx_capproval", "id",
                        new QFilter[]{new QFilter("jrx_cno", "=", con_reference.get("number"))});
                if (capproval != null) {
                    list.add(capproval.get("id"));
                }
            }
            // The same ids go into both arguments; batchPrint prints from the list and opens
            // nothing when the list is empty.
            batchPrint(list, list.toArray());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The operation key says which list button ran; only createxml starts the export.
        String key = e.getOperateKey();
        FormOperate source = (FormOperate) e.getSource();

        if ("createxml".equals(key)) {
            //选择行的id封装到集合里面
            ListSelectedRowCollection listSelectedRowCollection = source.getListSelectedData();
            List<Object> idList = new ArrayList<>();
            for (ListSelectedRow dataRow : listSelectedRowCollection) {
                //过滤重复选择的行和状态不为C的行
                if (idList.contains(dataRow.getPrimaryKeyValue()) || !dataRow.getBillStatus().equals("C")) {
                    continue;
                }
                //将主键存放到集合里面
                idList.add(dataRow.getPrimaryKeyValue());

                //存放附件流的集合
                Map<String, Map<String, InputStream>> attInputStream = new LinkedHashMap<>();
                //存放附件名称的集合
                Map<String, Map<String, String>> attnames = new LinkedHashMap<>();
                // The three maps declared just above are filled per item and handed together to
                // createXml; attInputStream is a LinkedHashMap, so the tar folders follow entry
                // order.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(dataRow.getPrimaryKeyValue(), "jrx_filetransfer");

                // Archival source A takes its items from the jrx_fileent document entries and B
                // from the jrx_contractinfoent contract entries; any other value exports nothing
                // for this bill.
                Object jrx_archivalsource = data.get("jrx_archivalsource");
                //声明文档存储的动态对象集合
                DynamicObjectCollection dataEnt = null;
                //存放到模板中总的字段的map 可以转成xml
                Map<String, Map<String, Object>> parameterMaps = new HashMap<>();
                if ("A".equals(jrx_archivalsource)) {
                    //获取动态对象文件集合
                    dataEnt = data.getDynamicObjectCollection("jrx_fileent");

                    // Each document entry becomes one archive item keyed by its own entry id; this
                    // branch collects metadata only and no attachment files.
                    for (int i = 0; i < dataEnt.size(); i++) {
                        //总的字段的map 以后在存
                        Map<String, Object> parameterMap = new HashMap<>();

                        DynamicObject file = dataEnt.get(i);
                        parameterMap.put("RID", file.get("id"));
                        // The yyyyMMdd pattern writes the written date as eight digits with no
                        // separators.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                        parameterMap.put("文件题名", file.get("jrx_file_autograph"));

                        parameterMap.put("责任者",
                                file.get("jrx_file_author"));

                        parameterMap.put("文号",
                                file.get("jrx_file_reference"));

                        parameterMap.put("机构",
                                file.get("jrx_file_organization"));

                        parameterMap.put("成文日期",
                                formatter.format(file.getDate("jrx_file_date")));

                        // Maps the retention code: Y to permanent, D30 to 30 years, D10 to 10
                        // years, and any other code to an empty string.
                        parameterMap.put("保管期限",
                                file.get("jrx_file_ctimelimit").equals("Y") ? "永久" :
                                        file.get("jrx_file_ctimelimit").equals("D30") ? "30年" :
                                                file.get("jrx_file_ctimelimit").equals("D10") ? "10年" : "");

                        parameterMap.put("年度",
                                file.get("jrx_file_year"));

                        // Class number and class name are fixed here to FK and the risk-control
                        // department; the contract branch writes FW and the legal department
                        // instead.
                        parameterMap.put("分类号", "FK");

                        parameterMap.put("分类名称", "风控部");

                        parameterMap.put("文件档号", file.get("jrx_file_filenumber"));

                        parameterMap.put("页数", file.get("jrx_file_pagination"));

                        parameterMap.put("件号", file.get("jrx_file_piecenumber"));

                        parameterMap.put("盒号", file.get("jrx_file_casenumber"));

                        // The entry id keys both parameterMaps and attInputStream, so zipFiles
                        // finds the fields and the streams of an item under the same key.
                        parameterMaps.put(file.getString("id"), parameterMap);

                        // A null stream map marks an item with no attachments; zipFiles then
                        // writes only its eep.xml, leaves 总件数 unset and reports 0 for 总字节数.
                        attInputStream.put(file.getString("id"), null);
                    }
                    // An empty entry collection produces no archive, no upload and no download for
                    // this bill.
                    if (!dataEnt.isEmpty()) {
                        createXml(data.getString("billno"), attInputStream, parameterMaps, dataRow.getPrimaryKeyValue(), attnames);
                    }
                } else if ("B".equals(jrx_archivalsource)) {
                    dataEnt = data.getDynamicObjectCollection("jrx_contractinfoent");

                    for (int i = 0; i < dataEnt.size(); i++) {
                        //总的字段的map 以后在存
                        Map<String, Object> parameterMap = new HashMap<>();

                        DynamicObject con = dataEnt.get(i);
                        DynamicObject con_reference = con.getDynamicObject("jrx_con_reference");


                        // Entries without a referenced contract are skipped, so they get no folder
                        // in the tar.
                        if (con_reference != null) {
                            // RID here is the referenced contract's id, whereas the document
                            // branch uses the entry's own id.
                            parameterMap.put("RID", con_reference.get("id"));
                            // The approval bill is found by contract number; its billno decides
                            // further down whether an approval PDF joins the attachments.
                            DynamicObject capproval = QueryServiceHelper.queryOne("jrx_capproval", "id,billno",
                                    new QFilter[]{new QFilter("jrx_cno", "=", con_reference.get("number"))});
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                            parameterMap.put("文件题名", con.get("jrx_con_autograph"));
                            // The dotted property paths read the author's Chinese name and the
                            // contract number through the referenced objects.
                            parameterMap.put("责任者", con.get("jrx_con_author.name.zh_CN"));
                            parameterMap.put("文号", con.get("jrx_con_reference.number"));
                            parameterMap.put("机构",
                                    con.get("jrx_con_organization"));
                            parameterMap.put("成文日期",
                                    formatter.format(con.getDate("jrx_con_date")));
                            parameterMap.put("保管期限",
                                    con.get("jrx_con_ctimelimit").equals("Y") ? "永久" :
                                            con.get("jrx_con_ctimelimit").equals("D30") ? "30年" :
                                                    con.get("jrx_con_ctimelimit").equals("D10") ? "10年" : "");
                            parameterMap.put("年度",
                                    con.get("jrx_con_year"));
                            // Fixed classification for contract items: FW, the legal department.
                            parameterMap.put("分类号", "FW");
                            parameterMap.put("分类名称", "法务部");
                            parameterMap.put("文件档号", con.get("jrx_con_filenumber"));
                            parameterMap.put("页数", con.get("jrx_con_pagination"));
                            parameterMap.put("件号", con.get("jrx_con_piecenumber"));
                            parameterMap.put("盒号", con.get("jrx_con_casenumber"));

                            //源文件附件
                            Map<String, InputStream> filemap = new HashMap<>();

                            // Attachments come from two places: the contract's jrx_contractqdj
                            // panel, and the attachmentpanel of every jrx_incomeitem whose
                            // jrx_contractno is this contract's id; both go into one list.
                            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("jrx_contractinfo", con_reference.get("id"), "jrx_contractqdj");
                            //查询关联这个合同编码的业务编号的数据
                            QFilter qFilter = new QFilter("jrx_contractno", "=", con_reference.get("id"));
                            DynamicObjectCollection query = QueryServiceHelper.query("jrx_incomeitem", "id", qFilter.toArray());
                            for (DynamicObject jrxIncomeitem : query) {
                                // Each income item's attachments are appended after the contract's
                                // own, one query per income item.
                                List<Map<String, Object>> maps = AttachmentServiceHelper.getAttachments("jrx_incomeitem", jrxIncomeitem.get("id"), "attachmentpanel");
                                for (Map<String, Object> map : maps) {
                                    attachments.add(map);
                                }
                            }

                            //存放附件的流和附件名称
                            filemap = getAttInputStream(attachments);

                            // attname maps each display name to the name used inside the tar,
                            // attPkId plus a dot plus type; for example name 合同.pdf with attPkId
                            // 123 and type pdf becomes 123.pdf. Both maps key on the display name,
                            // so of two attachments with the same name only the later one is kept.
                            Map<String, String> attname = new HashMap<>();
                            for (Map<String, Object> attachment : attachments) {
                                attname.put(attachment.get("name").toString(), attachment.get("attPkId").toString() + "." + attachment.get("type").toString());
                            }

                            //合同审批单打印为pdf文档
                            if (capproval != null && capproval.getString("billno").contains("CA")) {
                                List<Object> list = new ArrayList<>();
                                list.add(capproval.get("id"));
                                try {
                                    Map<String, Object> prtpl = getprintStream("jrx_capproval_prtpl", list);
                                    // The printed PDF joins the attachment streams under the fixed
                                    // display name 合同审批.pdf, so it lands in the same folder as the
                                    // contract's files, with the attachment id plus .pdf as its
                                    // tar name.
                                    filemap.put("合同审批.pdf", (InputStream) prtpl.get("input"));
                                    attname.put("合同审批.pdf", prtpl.get("attid").toString());
                                } catch (IOException ex) {
                                    // A print I/O failure aborts the whole export with an
                                    // unchecked exception.
                                    throw new RuntimeException(ex);
                                }
                            }
                            // All three puts share the contract number as key, so two entries
                            // referencing the same contract collapse into one item holding the
                            // later entry's data.
                            attnames.put(con_reference.getString("number"), attname);
                            attInputStream.put(con_reference.getString("number"), filemap);
                            parameterMaps.put(con_reference.getString("number"), parameterMap);
                        }
                    }
                    if (!dataEnt.isEmpty()) {
                        createXml(data.getString("billno"), attInputStream, parameterMaps, dataRow.getPrimaryKeyValue(), attnames);
                    }
                }
            }
        }

    }


    //获取附件的输入流
    public  Map<String, InputStream> getAttInputStream(List<Map<String, Object>> attachments) {
        // Opens one stream per attachment, keyed by attachment name: the uid finds the creator
        // record, its primary key gives the AttachmentDto, and the dto's resource path is opened
        // through the attachment file service. The streams come back unread and open; zipFiles
        // reads and closes each one through convertInputStreamToFile.
        Map<String, InputStream> map = new HashMap<>();
        for (Map<String, Object> attachment : attachments) {
            long genLongId = ID.genLongId();
            DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachment.get("uid"));
            AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());
            attachmentDto.setAttPk(genLongId);
            String resourcePath = attachmentDto.getResourcePath();
            attachmentDto.getSize();
            CacheFactory.getCommonCacheFactory().getTempFileCache();
            FileService fs = FileServiceFactory.getAttachmentFileService();
            InputStream inputStream = fs.getInputStream(resourcePath);
            // Keying by display name means a repeated name replaces the earlier stream, which
            // matches how the caller keys attname.
            map.put(attachment.get("name").toString(), inputStream);
        }
        return map;
    }

    /**
     * Builds the tar, which zipFiles also uploads to FTP before returning, then stores the same
     * bytes as zipName.tar in the temporary file cache and opens that link in the browser. The
     * download is offered even when the upload failed, because uploadingFtp logs its I/O failures
     * rather than throwing them.
     */
    private void createXml(String zipName, Map<String, Map<String, InputStream>> attInputStream, Map<String, Map<String, Object>> parameterMaps, Object primaryKeyValue, Map<String, Map<String, String>> attnames) {
        byte[] bytes = zipFiles(attInputStream, zipName, parameterMaps, primaryKeyValue, attnames);
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".tar", bytes, 5000);
        this.getView().openUrl(url);
    }

    /**
     * Writes an in-memory tar with one folder per item, named zipName-i, each holding the item's
     * attachments followed by an eep.xml; it then closes the tar, uploads it with the bill's
     * primary key and returns the bytes. For a bill numbered GD01 with two contract items the
     * entries are GD01-1/<tar names>, GD01-1/eep.xml, GD01-2/<tar names> and GD01-2/eep.xml.
     */
    private byte[] zipFiles(Map<String, Map<String, InputStream>> attInputStream, String zipName, Map<String, Map<String, Object>> parameterMaps,
                            Object primaryKeyValue, Map<String, Map<String, String>> attnames) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // 创建TarOutputStream对象
        TarOutputStream zipOutputStream = new TarOutputStream(bos);
        Set<String> keySet = attInputStream.keySet();
        // i counts folders from 1 in the order the keys were inserted, which is the entry order of
        // afterDoOperation.
        int i = 0;
        //缺少总件数，直接封装到每一个件数中

        for (String mapkey : keySet) {
            // All three maps are read with the same key; for a document item attname is null, but
            // its stream map is null too, so the attachment loop never runs.
            Map<String, String> attname = attnames.get(mapkey);
            Map<String, Object> parameterMap = parameterMaps.get(mapkey);
            // documentMap gathers this item's metadata per attachment in write order and feeds the
            // 文件数据 section of its eep.xml.
            Map<String, Map<String, Object>> documentMap = new LinkedHashMap<>();
            i++;
            //计算机文件大小总数
            long filesize = 0;
            //获取文档的附件件数
            Map<String, InputStream> map = attInputStream.get(mapkey);
            //判断为空的情况对总件数进行换算
            if (map != null) {

                Set<String> fileKeys = map.keySet();
                //对附件进行编号
                int j = 1;
                // The stream map is a HashMap, so attachments inside one folder follow hash order,
                // not the order in which they were listed.
                for (String key : fileKeys) {
                    Map<String, Object> document = new HashMap<>();
                    //创建输入流对象
                    InputStream inputStream = map.get(key);
                    // The entry path uses the tar name from attname; the display name stays the
                    // key for metadata.
                    TarEntry entry = new TarEntry(zipName + "-" + i + "/" + attname.get(key));
                    try {
                        //将字节流动态创建为临时文件
                        File file = convertInputStreamToFile(inputStream, attname.get(key));

                        // Spooling the stream to a temp file first lets the MD5 and the bytes
                        // written to the tar come from the same content; the temp file is deleted
                        // once its bytes are in memory.
                        InputStream fis = new FileInputStream(file);
                        //计算MD5值
                        String md5Checksum = getMD5Checksum(file);
                        byte[] bytes = IOUtils.toByteArray(fis);
                        fis.close();
                        file.delete();
                        //获取字节码文件大小
                        int size = bytes.length;
                        // A tar header records the entry size, so it must be set before
                        // putNextEntry and must equal the number of bytes written.
                        entry.setSize(size);
                        zipOutputStream.putNextEntry(entry);
                        //写入字节数组
                        zipOutputStream.write(bytes);
                        long totalBytes = size;
                        // filesize totals only this item's attachment bytes; it starts at 0 for
                        // each folder and becomes 总字节数.
                        filesize = filesize + totalBytes;
                        //封装为map集合中
                        document.put("计算机文件名", attname.get(key));
                        document.put("文件大小", totalBytes);
                        document.put("计算机文件大小", totalBytes);
                        document.put("文档序号", j);
                        document.put("文件名", attname.get(key));
                        document.put("电子文件标识", attname.get(key));
                        document.put("文档标识符", attname.get(key));
                        // The MD5 hex string fills both the signature-result and the encoded-data
                        // fields of the document.
                        document.put("签名结果", md5Checksum);
                        document.put("编码数据", md5Checksum);
                        logger.error(attname.get(key) + " MD5: " + md5Checksum);

                        // 截取文件后缀
                        int indexOf = key.lastIndexOf('.');

                        // The extension is taken from the display name after its last dot: 合同.pdf
                        // gives format pdf, MIME type application/pdf and title 合同; a name with no
                        // dot leaves all five of these fields out, so they come out as empty
                        // elements in the XML.
                        if (indexOf != -1) {
                            String format = key.substring(indexOf + 1);
                            document.put("文件类型", format);
                            document.put("格式名称", format);
                            document.put("格式信息", format);
                            document.put("MIME媒体类型", "application/" + format);

                            String filename = key.substring(0, indexOf);
                            document.put("题名", filename);

                        }

                        //文档
                        documentMap.put(key, document);
                        // 关闭当前条目流
                        zipOutputStream.closeEntry();
                    } catch (IOException e) {
                        // Any failure while writing an attachment aborts the whole tar, and with
                        // it both the upload and the download, as an unchecked exception.
                        throw new RuntimeException(e);
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }    //给eep封装头部信息
                // 总件数 is the number of distinct display names in the item's stream map; document
                // items, whose map is null, never get it and show it empty.
                parameterMap.put("总件数", fileKeys.size());
            }
            // These two fields are added to the item's field map for every item; for document
            // items 总字节数 is 0, and 归档份数 is always 1.
            parameterMap.put("总字节数", filesize);
            parameterMap.put("归档份数", 1);
            //封装好归档的信息以及文件的信息
            String xml = createXML(parameterMap, documentMap);

            // eep.xml is written after the attachments, so each folder ends with it; its declared
            // size is the UTF-8 byte length, the same bytes that are written.
            try {
                //eep文件在里面
                TarEntry entry = new TarEntry(zipName + "-" + i + "/" + "eep.xml");
                //获取大小
                entry.setSize(xml.getBytes("UTF-8").length);
                //写入条目
                zipOutputStream.putNextEntry(entry);
                //写入流文件
                zipOutputStream.write(xml.getBytes("utf-8"), 0, xml.getBytes("utf-8").length);
                //关闭条目
                zipOutputStream.closeEntry();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // 写结束符
        try {
            //结束流文件压缩
            zipOutputStream.close();
            // Closing the tar stream writes its end blocks first, so both the uploaded copy and
            // the returned array hold the finished archive.
            InputStream inputStream = new ByteArrayInputStream(bos.toByteArray());
            // The upload runs here, before createXml offers the download; the bill's primary key
            // is passed on as the request id.
            uploadingFtp(inputStream, zipName,primaryKeyValue.toString());
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reads the whole file into memory and returns its MD5 digest as 32 lowercase hex digits.
     */
    public static String getMD5Checksum(File filename) throws Exception {
        InputStream fis = new FileInputStream(filename);

        byte[] byteArray = IOUtils.toByteArray(fis);

        MessageDigest complete = MessageDigest.getInstance("MD5");
        complete.update(byteArray);

        fis.close();
        byte[] b = complete.digest();
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces a three-digit hex string whose leading 1 is then cut off, which
            // keeps leading zeros: byte 0x0a gives 266, then 10a, then 0a; byte 0xff gives 511,
            // then 1ff, then ff.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    //将文件变成临时文件
    public static File convertInputStreamToFile(InputStream inputStream, String fileName) throws IOException {
        // The tar name becomes the temp file prefix with the default .tmp suffix;
        // File.createTempFile rejects prefixes shorter than three characters.
        File tempFile = File.createTempFile(fileName, null);
        // deleteOnExit is only a fallback; zipFiles deletes the file itself as soon as its bytes
        // have been read.
        tempFile.deleteOnExit();
        // The try-with-resources closes the caller's stream as well as the file, so the stream
        // cannot be read again after this call.
        try (InputStream inputStreams = inputStream; OutputStream outputStream = new FileOutputStream(tempFile)) {
            byte[] bytes = IOUtils.toByteArray(inputStreams);
            outputStream.write(bytes);
        }
        return tempFile;
    }

    //上传ftp存储
    private  void uploadingFtp(InputStream inputStream, String zipName , String rid) {
        // FTP服务器信息
        String server = System.getProperty("archive.ftp.server", "203.0.113.10");
        // Server and port come from the archive.ftp.server and archive.ftp.port system properties,
        // with built-in defaults; Integer.getInteger also falls back when the property is not a
        // valid integer.
        int port = Integer.getInteger("archive.ftp.port", 21); // 默认文件传输协议的端口号
        String username = "<FTP_USERNAME>";
        String password = "<FTP_PASSWORD>";


        // Uploads the tar to /<folder>/<zipName>.tar and reads it back to compute its MD5; only a
        // successful upload and read-back leads to invokingApi. I/O and digest failures are logged
        // and swallowed, and the finally block disconnects whenever a connection is still open.
        FTPClient ftpClient = new FTPClient();
        try {
            logger.error("ftp:进入第一步");
            // 连接FTP服务器
            ftpClient.connect(server, port);

            // 登陆FTP服务器
            boolean loginSuccessful = ftpClient.login(username, password);

            // A rejected login returns at once, and the finally block still disconnects.
            if(!loginSuccessful){
                logger.error("ftp:登陆失败");
                return;
            }
            // The folder name is the current time formatted by the shared CBDUtils.sdfDate.
            SimpleDateFormat sdfDate = CBDUtils.sdfDate;
            logger.error("ftp:登陆成功");

            // 设置文件传输模式为二进制文件，这样可以使客户端程序和服务器端程序在传输文件内容时，将单个文件作为连续的字节流处理。
            // 这样可以保证不同文件类型都可以正确地传输，包括文本文件、图片、音频和视频等。
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            // 设置被动模式
            ftpClient.enterLocalPassiveMode();

            //判断文件是否存在，不存在就创建
            String newDir = sdfDate.format(new Date());
            // The current directory is saved so that the existence probe below can be undone.
            String currentWorkingDirectory = ftpClient.printWorkingDirectory();
            logger.error("ftp:当前目录"+currentWorkingDirectory+" 需要进入目录："+"/"+newDir);
            //能进入目录说明目录存在
            boolean exists = ftpClient.changeWorkingDirectory("/"+newDir);
            // A successful change into /<folder> proves it exists, and the client then returns to
            // the saved directory. Otherwise makeDirectory gets the bare name, so the folder is
            // created relative to the current directory, and a failed creation is only logged.
            if(exists){
                ftpClient.changeWorkingDirectory(currentWorkingDirectory);

                logger.error("ftp:存在目录："+"/"+newDir);
            }else{
                boolean makeDirectory = ftpClient.makeDirectory(newDir);
                if (makeDirectory) {
                    logger.error("文件夹创建成功: " + newDir);
                } else {
                    logger.error("文件夹创建失败: " + newDir);
                }
            }

            //上传
            String remoteFileName = "/"+newDir+"/"+zipName+".tar"; // 在FTP服务器上的目标文件路径
            // storeFile writes to an absolute path, so the result does not depend on the working
            // directory; the in-memory stream is closed right after the attempt.
            boolean uploadSuccessful = ftpClient.storeFile(remoteFileName, inputStream);
            inputStream.close();
            if (uploadSuccessful) {
                logger.error("ftp:上传成功!");

                // 通过FTP打开文件的输入流
                InputStream is = ftpClient.retrieveFileStream(remoteFileName);
                // retrieveFileStream returns null when the server refuses the download; then no
                // hash is computed and the endpoint is not called.
                if (is == null) {
                    logger.error("ftp:tar压缩包生成MD5码失败");
                    return;
                }
                // The hash comes from the copy read back from the server, not from the local
                // bytes.
                String md5 = getMD5Checksum(is);
                logger.error("ftp:tar压缩包MD5码："+md5);
                is.close();
                // The absolute remote path, the bill id and the hash are reported together in one
                // call.
                invokingApi(remoteFileName,rid,md5);
            } else {
                logger.error("ftp:上传失败");
            }




            // 关闭FTP连接
            ftpClient.logout();
        } catch (IOException e) {
            // I/O failures, a refused connection included, are logged with the server and the
            // message and not rethrown, so the export still goes on to the download.
            e.printStackTrace();
            logger.error("ftp:ip "+server+",错误信息 "+e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            logger.error("ftp:ip "+server+",错误信息 "+e.getMessage());
        } finally {
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    logger.error("ftp:ip "+server+",错误信息 "+e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the stream fully into memory and hashes it; the result has the same form as the File
     * overload, 32 lowercase hex digits.
     */
    private static String getMD5Checksum(InputStream inputStream) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");

        byte[] byteArray = IOUtils.toByteArray(inputStream);

        md.update(byteArray);

        byte[] digest = md.digest();

        return bytesToHex(digest);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte pads to two digits and prints a negative byte as unsigned, so -1
            // becomes ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Posts a JSON body describing the upload to the URL from the zcoa.url setting; the response
     * is only logged, and an I/O failure is logged and ignored. When no URL is configured,
     * getMcConfig throws a KDException that is not caught here or in uploadingFtp, so it reaches
     * the export itself.
     */
    private void invokingApi(String remoteFileName, String rid,String md5) {
        //post调用
        String url = getMcConfig("zcoa.url", true);
        Map<String, String> header = new LinkedHashMap<>();
        header.put("content-type", "application/json;charset=utf-8");
        Map<String, Object> body = new LinkedHashMap<>();
        //应用id
        body.put("appid","<APP_ID>");
        //应用授权
        body.put("apptoken","<APP_TOKEN>");
        //子公司编码写死
        body.put("companycode","00111");
        //全宗名称
        body.put("fondsname","示例集团信息公司");
        //ftp上传的地址
        body.put("ftppath",remoteFileName);
        //请求id
        body.put("reqid",rid);
        //上传的md5
        body.put("aipdigest",md5);
        // ftppath, reqid and aipdigest carry the absolute remote path, the bill's primary key and
        // the MD5 of the copy read back from the server; the other fields are fixed values.
        String bodyJson = JSON.toJSONString(body);
        try {
            String postjson = KHttpClientUtils.postjson(url, header, bodyJson);
            logger.error("ftp接口返回值："+postjson);
        } catch (IOException e) {
            logger.error("ftp接口异常："+e.getMessage());
        }
    }



    //获得MD5编码
    public static String getMD5(byte[] data) {
        // Hashes a byte array in memory and returns lowercase hex; a missing MD5 provider becomes
        // an unchecked exception.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Resolves a setting from JVM system properties: first the plain key, then, if the flag is set
     * and nothing was found, the key prefixed with the tenant id and an underscore, so tenant t1
     * and key zcoa.url give t1_zcoa.url. A value that is still missing throws a KDException naming
     * the key.
     */
    public String getMcConfig(String propertyKey, boolean isTalentParam) {
        String returnParamValue = System.getProperty(propertyKey);
        String tenantId = RequestContext.get().getTenantId();
        if (returnParamValue == null && isTalentParam) {
            returnParamValue = System.getProperty(tenantId + "_" + propertyKey);
        }

        if (returnParamValue == null) {
            throw new KDException("获取mc配置[" + propertyKey + "]为空,请检查！");
        } else {

            return returnParamValue;
        }
    }



    /**
     * Builds the eep.xml text for one item: getMaplevel1 turns the item's fields into an ordered
     * map tree, and each entry becomes a DOM element in key order, nested maps through node and
     * other values as text elements. On a parser or transformer error the trace is printed and
     * whatever the writer holds, possibly nothing, is returned.
     */
    public String createXML(Map<String, Object> parameterMap, Map<String, Map<String, Object>> documentMap){
        StringWriter sw = new StringWriter();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();

            document.setXmlStandalone(true); // 设置 standalone 为 true
            //根元素
            Element root = document.createElement("电子文件封装包");
            // The namespace is set as an ordinary xmlns attribute on an element created without a
            // namespace, so it appears in the output text while the DOM elements themselves carry
            // no namespace.
            root.setAttribute("xmlns" , "http://www.saac.gov.cn/standards/ERM/encapsulation");

            Map<String, Object> maplevel1  = getMaplevel1(parameterMap);
            Set<String> mapkey = maplevel1.keySet();
            for (String k : mapkey) {
                // At this level only 被签名对象 holds a map; the other four top-level values are
                // strings.
                if (maplevel1.get(k) instanceof Map){
                    Map<String, Object> map1 = (Map) maplevel1.get(k);

                    Element node = node(map1, document, k,documentMap);
                    if("被签名对象".equals(k)){
                        // The attribute repeats the value of the 版本 element on the signed object.
                        node.setAttribute("eep版本","2009");
                    }

                    root.appendChild(node);
                }else {

                    Element level = document.createElement(k);
                    // ObjectUtils.isEmpty leaves null and empty-string values as empty elements
                    // with no text.
                    if(!ObjectUtils.isEmpty(maplevel1.get(k))){
                        level.setTextContent(maplevel1.get(k).toString());
                    }
                    root.appendChild(level);
                }
            }
//            将根元素添加到文档上
            document.appendChild(root);

//            创建转换器工厂
            TransformerFactory tff = TransformerFactory.newInstance();
//            获得转换器
            Transformer transformer = tff.newTransformer();
            // 设置输出数据时换行
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // 设置输出编码
            transformer.setOutputProperty(OutputKeys.ENCODING,"utf-8");
            //最后创建一个输出流用来表示解析完毕的XML文档
            transformer.transform(new DOMSource(document),new StreamResult(sw));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return sw.toString();
    }



    /**
     * 递归封装xml文件
     * @param maplevel1
     * @param document
     * @param key
     */
    private Element node(Map<String, Object> maplevel1, Document document, String key, Map<String, Map<String, Object>> documentMap) {
        // Turns one map into an element named key with one child per entry: nested maps recurse,
        // the 文件数据 key expands into the item's documents, and everything else becomes a text
        // element. Recursive calls pass a null documentMap; this works because the document maps
        // from getMaplevel6 contain no 文件数据 key.
        Set<String> mapkey = maplevel1.keySet();
        Element keylevel =document.createElement(key);
        for (String k : mapkey) {
            // The map test comes first, so 文件数据 is expanded only when its value is not a map, as
            // in getMaplevel4, where it is an empty string.
            if (maplevel1.get(k) instanceof Map){
                Map<String, Object> map1 = (Map<String, Object>) maplevel1.get(k);

                Element node = node(map1, document, k, documentMap);
                keylevel.appendChild(node);

            }else if("文件数据".equals(k)){
                // Each document becomes its own 文件数据 element wrapping a 文档 built by getMaplevel6,
                // numbered 1, 2 and so on in documentMap order; because the recursive call reuses
                // k as the name, the output nests 文件数据 inside 文件数据.
                if(!documentMap.isEmpty()){
                    int i = 1;
                    for (String s : documentMap.keySet()) {
                        Map<String, Object> map = documentMap.get(s);
                        Map<String, Object> maplevel6  = getMaplevel6(map,i);
                        Element node = node(maplevel6, document, k, null);
                        keylevel.appendChild(node);
                        i++;
                    }

                }
                // With no documents, as for items without attachments, one placeholder is written
                // with index 0 and every value empty, so the 文件数据 section is never missing.
                if(documentMap.isEmpty()){
                    Map<String, Object> maplevel6  = getMaplevel6(new HashMap<>(), 0);
                    Element node = node(maplevel6, document, k, null);
                    keylevel.appendChild(node);
                }
            }else {
                Element level = document.createElement(k);
                if(!ObjectUtils.isEmpty(maplevel1.get(k))){
                    level.setTextContent(maplevel1.get(k).toString());
                }
                keylevel.appendChild(level);
            }
        }
        return keylevel;
    }


    /**
     * 封装包顶层信息
     */
    public Map<String, Object> getMaplevel1(Map<String, Object> parameterMap){
        // Top level of the package in this order: the fixed description and version, the signed
        // object from getMaplevel2, and two empty signature elements.
        Map<String, Object> map =new LinkedHashMap<>();
        map.put("封装包格式描述","本EEP根据中华人民共和国档案行业标准DA/T 48-2009《基于XML的电子文件封装规范》生成");
        map.put("版本","2009");
        map.put("被签名对象",getMaplevel2(parameterMap));
        map.put("电子签名块","");
        map.put("锁定签名","");

        return map;
    }

    /**
     * 封装介绍信息
     */
    public Map<String, Object> getMaplevel2(Map<String, Object> parameterMap){
        Map<String, Object> map =new LinkedHashMap<>();
        map.put("封装包类型","原始型");
        map.put("封装包类型描述","本封装包包含电子文件数据及其元数据，原始封装，未经修改");

        // The creation time is taken when the XML is built, so each item's eep.xml gets its own
        // timestamp.
        map.put("封装包创建时间",CBDUtils.sdfDate.format(new Date()));
        map.put("封装包创建单位","示例集团");
        map.put("封装内容",getMaplevel3(parameterMap));
        return map;
    }

    /**
     * entity实体主体部分
     */
    public Map<String, Object> getMaplevel3(Map<String, Object> parameterMap){
        // Wraps the item's 文件实体 in 文件实体块 and adds empty business and personnel blocks after it.
        Map<String, Object> map1  =new LinkedHashMap<>();
        map1.put("文件实体",getMaplevel4(parameterMap));
        Map<String, Object> map =new LinkedHashMap<>();
        map.put("文件实体块",map1);
        map.put("业务实体块","");
        map.put("机构人员实体块","");
        return map;
    }
    /**
     * entity实体主体部分
     * 文件实体包括文档、内容描述及相关档案信息
     * 卷和件 多个件聚合可以分类为卷
     */
    public Map<String, Object> getMaplevel4(Map<String, Object> parameterMap){
        // Builds 文件实体 with fixed source, archive-number, form, storage and rights sections; only
        // 内容描述 carries item data, and 文件数据 is a placeholder string that node replaces with the
        // documents.
        Map<String, Object> map2 =new LinkedHashMap<>();

        map2.put("聚合层次","文件");
        //来源(立档单位名称、机构代码、人员名称、设备名称、业务系统名称)
        Map<String, Object> map3 =new LinkedHashMap<>();
        map3.put("立档单位名称","示例集团");
        map2.put("来源",map3);

        map2.put("电子文件号","");
        //卷档号包括卷档号、件号、机构问题代码、年度、保管期限等
        Map<String, Object> map4 =new LinkedHashMap<>();
        map4.put("全宗号","");
        map4.put("年度","");
        // This retention value is fixed to 长期, whatever the item's own 保管期限, which is written
        // separately under 内容描述.
        map4.put("保管期限","长期");
        map2.put("档号",map4);

        map2.put("内容描述",getMaplevel5(parameterMap));

        //形式特征
        Map<String, Object> map5 =new LinkedHashMap<>();
        map5.put("文件组合类型","组合文件");
        map5.put("页数","0");
        map2.put("形式特征",map5);
        //存储位置
        Map<String, Object> map6 =new LinkedHashMap<>();
        map6.put("脱机载体编号","");
        map2.put("存储位置",map6);
        //权限管理
        Map<String, Object> map7 =new LinkedHashMap<>();
        //授权
        Map<String, Object> map8 =new LinkedHashMap<>();
        map8.put("授权对象","");
        map8.put("授权行为","");

        map7.put("授权",map8);
        map7.put("控制标识","");

        map2.put("权限管理",map7);
        map2.put("信息系统描述","xtbg");
        map2.put("附注","");
        //文档数据
        map2.put("文件数据","");


        return map2;
    }

    //内容描述
    private Map<String, Object> getMaplevel5(Map<String, Object> parameterMap) {
        // Copies the item fields by name and adds fixed company and department values; a key
        // missing from parameterMap yields null and so an empty element, as happens with 总件数 for
        // document items.
        Map<String, Object> map =new LinkedHashMap<>();
        map.put("RID",parameterMap.get("RID"));
        map.put("年度",parameterMap.get("年度"));
        map.put("分类号",parameterMap.get("分类号"));
        map.put("分类名称",parameterMap.get("分类名称"));
        map.put("文件档号",parameterMap.get("文件档号"));
        map.put("文件题名",parameterMap.get("文件题名"));
        map.put("责任者",parameterMap.get("责任者"));
        map.put("文号",parameterMap.get("文号"));
        map.put("成文日期",parameterMap.get("成文日期"));
        map.put("归档份数",parameterMap.get("归档份数"));
        map.put("总件数",parameterMap.get("总件数"));
        map.put("总字节数",parameterMap.get("总字节数"));
        map.put("公司代号","集团");
        map.put("机构",parameterMap.get("机构"));
        map.put("保管期限",parameterMap.get("保管期限"));
        map.put("文件类型","");
        map.put("密级","");
        map.put("页数",parameterMap.get("页数"));
        map.put("载体类型","电子");
        map.put("归档人","");
        map.put("归档日期","");
        map.put("归档部门","");
        map.put("发文主送单位","");
        map.put("发文抄送单位","");
        map.put("办理人","");
        map.put("主办处室","");
        map.put("来文文号","");
        map.put("文件形态","");
        map.put("拟稿人","");
        map.put("拟稿部门","");
        map.put("件号",parameterMap.get("件号"));
        map.put("盒号",parameterMap.get("盒号"));
        map.put("所属部门代码","fxkzb");
        map.put("所属部门","风险控制部");
        return map;
    }

    /**
     * 文档
     * 单个文档的属性
     */
    private Map<String, Object> getMaplevel6(Map<String, Object> value, int i) {
        //单个文档
        Map<String, Object> map1 =new LinkedHashMap<>();
        // Takes one document's map from zipFiles and nests it as 文档, then 文档数据, then 编码, then
        // 电子属性; fields that zipFiles does not fill stay empty. Given the empty map from node's
        // placeholder case, every looked-up value is null and renders empty.
        map1.put("格式信息",value.get("格式信息"));
        map1.put("计算机文件名",value.get("计算机文件名"));
        map1.put("计算机文件大小",value.get("计算机文件大小"));
        map1.put("上传时间","");
        map1.put("文件名",value.get("文件名"));
        map1.put("备注","");
        map1.put("文件类型",value.get("文件类型"));
        map1.put("稿本代码","");
        map1.put("类型代码","");
        map1.put("文件大小",value.get("文件大小"));
        map1.put("密级","");
        map1.put("文档创建程序","");
        map1.put("字体","");
        map1.put("页数","");
        map1.put("签名结果",value.get("签名结果"));
        map1.put("格式名称",value.get("格式名称"));
        map1.put("格式版本","");
        map1.put("MIME媒体类型",value.get("MIME媒体类型"));
        map1.put("信息系统描述","");
        map1.put("签名规则","");
        map1.put("签名时间","");
        map1.put("签名人","");
        map1.put("签名算法","");
        map1.put("签名证书","");
        map1.put("证书引证","");
        map1.put("软件环境信息","");
        map1.put("硬件环境信息","");
        map1.put("数字化对象形态","");
        map1.put("扫描分辨率","");
        map1.put("扫描色彩模式","");
        map1.put("图像压缩方案","");
        map1.put("水平分辨率","");
        map1.put("垂直分辨率","");
        map1.put("图像高度","");
        map1.put("图像宽度","");
        map1.put("色彩空间","");
        map1.put("YCbCr分量","");
        map1.put("压缩率","");
        map1.put("每样本位数","");
        map1.put("视频编码标准","");
        map1.put("分辨率","");
        map1.put("视频比特率","");
        map1.put("画面高宽比","");
        map1.put("视频时长","");
        map1.put("帧率","");
        map1.put("色彩采样率","");
        map1.put("视频位数","");
        map1.put("音频编码标准","");
        map1.put("音频比特率","");
        map1.put("音频采样率","");
        map1.put("声道","");
        map1.put("音频时长","");
        map1.put("音频位数","");
        map1.put("电子文件标识",value.get("电子文件标识"));

        Map<String, Object> property =new LinkedHashMap<>();
        property.put("电子属性",map1);

        //数字化属性
        Map<String, Object> figureproperty =new LinkedHashMap<>();
        figureproperty.put("数字化对象形态","");
        figureproperty.put("扫描分辨率","");
        figureproperty.put("扫描色彩模式","");
        figureproperty.put("图像压缩方案","");

        property.put("数字化属性",figureproperty);
//        编码
        property.put("编码描述","MD5");
        property.put("反编码关键字","");
        property.put("编码数据",value.get("编码数据"));
        Map<String, Object> coding =new LinkedHashMap<>();
        coding.put("编码",property);

        //文档描述
        Map<String, Object> map =new LinkedHashMap<>();
        map.put("文档标识符",value.get("文档标识符"));
        // 文档序号 is the position passed in by node: 1-based for real documents, 0 for the
        // placeholder.
        map.put("文档序号",i);
        map.put("题名",value.get("题名"));
        //文档数据
        map.put("文档数据",coding);

        //document
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("文档",map);


        return document;
    }


    /**
     * Prints the given bills as a zh_CN PDF of the jrx_capproval form, using the print template
     * whose number matches, and returns the first output's stream under input and its attachment
     * id plus .pdf under attid. Returns null when no template has that number.
     */
    public Map<String, Object> getprintStream(String number,List<Object> pkIds) throws IOException {
        Map<String, Object> map = new HashMap<>();
        ArrayList<PrintTask> taskList = new ArrayList<>();
        PrintTask printTask = new PrintTask();

        DynamicObject queryOne = QueryServiceHelper.queryOne("bos_print_meta", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        if (queryOne == null) {
            return null;
        }
        printTask.setTplId(queryOne.getString("id"));
        printTask.setPkIds(pkIds);
        printTask.setPrintType("billForm");
        String formId = "jrx_capproval";
        printTask.setFormId(formId);
        taskList.add(printTask);

        PrintWork printWork = new PrintWork();
        printWork.setPrintLang("zh_CN");
        printWork.setExpType("pdf");
        printWork.setTaskList(taskList);

        PrtAttach doPrint = BosPrintServiceHelper.execPrint(printWork);

        List<PrtAttach.AttachDetail> attachDetails = doPrint.getAttachDetail();
        // Only the first generated attachment is read.
        PrtAttach.AttachDetail attachDetail = attachDetails.get(0);
        // 二进制流 InputStream
        InputStream fileInputStream = BosPrintServiceHelper.getFileInputStream(attachDetail.getFilePath());
        map.put("input", fileInputStream);
        // attid becomes the PDF's name inside the tar, through attname in afterDoOperation.
        map.put("attid", attachDetail.getAttachId() + ".pdf");


        return map;

    }

    /**
     * 批量打印合同审批单
     *
     * @param pkids 主键集合
     */
    public void batchPrint(List<Object> pkids, Object[] pkValues) {

        // Prints the given approval bills as one PDF and opens its download link. The template is
        // taken from the user's saved print setting for jrx_capproval when there is one, along
        // with its saved language, and otherwise from the form's default enabled template; without
        // both a template id and a type, a tip asks the user to set up printing.
        IListView listview = (IListView) this.getView();
        listview.getListModel().getEntityId();
        String TemplateID = "";
        String Type = "";
        String formId = "jrx_capproval";
        String formName = "合同审批";
        String settingData = "";
        String printlang = RequestContext.get().getLang().toString();
        String user = RequestContext.get().getUserId();
        // The user-setting key is the form id plus _printsetting; the same variable is reused for
        // the SQL below.
        String sql = formId + "_printsetting";


        settingData = UserConfigServiceHelper.getSetting(Long.parseLong(user), sql);
        if (StringUtils.isBlank(settingData)) {
            // Only the first default, enabled template row is taken.
            sql = "select fprinttplid,ftype from t_bas_printtplinfo where fbillformid=? and fisdefault='1' and fenable='1';";
            DataSet dataSet = null;
            try {
                dataSet = DB.queryDataSet("WorkflowTCDataPlugin", DBRoute.base, sql, new Object[]{formId});
                Iterator<Row> iter = dataSet.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    TemplateID = row.getString("fprinttplid");
                    Type = row.getString("ftype");
                }
            } finally {
                if (dataSet != null) {
                    // The data set is closed in finally whether or not a row was found.
                    dataSet.close();
                }
            }
        } else { //使用用户的打印设置
            // The saved setting is JSON holding templateid and printlang; its language replaces
            // the request language.
            Map<String, Object> mapData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
            TemplateID = (String) mapData.get("templateid");
            printlang = (String) mapData.get("printlang");
            sql = "select ftype from t_bas_printtplinfo where fprinttplid= ? ;";
            DataSet dataSet = null;
            try {
                // The type is looked up separately because the saved setting holds only the
                // template id.
                dataSet = DB.queryDataSet("WorkflowTCDataPlugin", DBRoute.base, sql, new Object[]{TemplateID});
                Iterator<Row> iter = dataSet.iterator();
                if (iter.hasNext()) {
                    Row row = iter.next();
                    Type = row.getString("ftype");
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        // Both values must be non-empty, so a template with no recorded type also ends in the tip.
        if (WfUtils.isNotEmpty(TemplateID) && WfUtils.isNotEmpty(Type)) {
            List<PrintJob> jobs = new ArrayList<PrintJob>();
            PrintWork work = new PrintWork();

            if ("A".equals(Type)) {
                PrintJob job = new PrintJob();
                job.setFormId(formId);
                job.setName(formName);
                job.setTemplateId(TemplateID);
                job.setPageId(getView().getPageId());
                job.setType(Type);
                job.setBillIds(pkids);
                jobs.add(job);


            }
            // Types A and B both build the same single billForm PDF task over all the ids.
            if ("A".equals(Type) || "B".equals(Type)) {
                List<PrintTask> taskList = new ArrayList<>();

                work.setPrintLang(printlang);
                work.setExpType("pdf");
                PrintTask printTask = new PrintTask();
                printTask.setFormId(formId);
                printTask.setTplId(TemplateID);
                printTask.setPkIds(pkids);
                printTask.setPrintType("billForm");
                taskList.add(printTask);
                work.setTaskList(taskList);


            }
            // A null or empty id list prints nothing and opens no page.
            if (pkids != null && pkids.size() > 0) {
                PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                List<PrtAttach.AttachDetail> attachDetail = prtAttach.getAttachDetail();
                PrtAttach.AttachDetail attachDetail2 = attachDetail.get(0);
                // The link joins the domain context URL, the print download endpoint, the task id
                // and the first attachment's id.
                String url = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=" + prtAttach.getTaskId() + "&attachId=" + attachDetail2.getAttachId();
                this.getView().openUrl(url);
            }

        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有设置打印模板，请在“打印”->“设置”中进行设置。", "WorkflowTCDataPlugin_35", "bos-wf-formplugin"));
        }
    }

}
