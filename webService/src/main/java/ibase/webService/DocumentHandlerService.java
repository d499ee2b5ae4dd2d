/*
 * Exposes document handling as REST endpoints under /DocumentHandlerService. Three GET methods
 * pass their query parameters and the TOKEN_ID header to a new DocumentHandlerServiceUtility and
 * return its result in a 200 response; any exception they raise goes up to the framework. The
 * multipart POST first saves the uploaded file into DUMP_DIR, then passes the form fields to the
 * utility, and turns any failure into a 500. The only shared state is the DUMP_DIR constant, and
 * each call creates its own utility.
 */
package ibase.webService;

import ibase.utility.BaseException;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.webitm.utility.DocumentHandlerServiceUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

@Path("/DocumentHandlerService")
public class DocumentHandlerService extends RestAPIService {

	/**
	 * Built once when the class loads; the trailing "/" lets DUMP_DIR + name form a path inside
	 * the directory.
	 */
	private static final String DUMP_DIR = CommonConstants.JBOSSHOME + File.separator + "dump" + "/";

	/**
	 * Returns the utility's byte array as the response entity without changes.
	 */
	@GET
	@Path("/getAttachConfigData")
	@Produces("application/json")
	public Response getAttachConfigData(@QueryParam("OBJ_NAME") String objName, @QueryParam("REF_SER") String refser,
			@QueryParam("REF_ID") String refId, @QueryParam("CHECK_OBJ_NAME") String checkObjName,
			@Context HttpServletRequest request, @HeaderParam("TOKEN_ID") String tokenIDfromHeader)
			throws BaseException, Exception {
		BaseLogger.log("3", null,null,"getAttachConfigData Service Called");
		byte[] response = null;
		DocumentHandlerServiceUtility documentHandlerServiceUtility = new DocumentHandlerServiceUtility();
		response = documentHandlerServiceUtility.getAttachConfigData(objName,refser,refId, checkObjName, request, tokenIDfromHeader);
		BaseLogger.log("3", null,null,"response value  :" + response);
		return Response.status(Response.Status.OK).entity(response).build();
	}

	/**
	 * Needs only OBJ_NAME besides the request and token.
	 */
	@GET
	@Path("/getFileConfigurationData")
	@Produces("application/json")
	public Response getFileConfigurationData(@QueryParam("OBJ_NAME") String objName,
			@Context HttpServletRequest request, @HeaderParam("TOKEN_ID") String tokenIDfromHeader)
			throws BaseException, Exception {
		BaseLogger.log("3", null,null,"getAttachConfigData Service Called");
		String response = null;
		DocumentHandlerServiceUtility documentHandlerServiceUtility = new DocumentHandlerServiceUtility();
		response = documentHandlerServiceUtility.getFileConfigurationData(objName, request, tokenIDfromHeader);
		BaseLogger.log("3", null,null,"response value  :" + response);
		return Response.status(Response.Status.OK).entity(response).build();
	}

	@POST
	@Path("/uploadDocument")
	@Consumes("multipart/form-data")
	public Response uploadDocument(@Context HttpServletRequest request, @Context ServletContext servletContext,@HeaderParam("TOKEN_ID") String tokenIDfromHeader) {
		BaseLogger.log("3", null,null,"uploadDocument Service Called");
		// Non-multipart requests get a 400 before any parsing happens.
		if (!ServletFileUpload.isMultipartContent(request)) {
			return Response.status(Response.Status.BAD_REQUEST).entity("Form must have enctype=multipart/form-data.")
					.build();
		}

		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();

			// Parts larger than the factory's size threshold are spooled to temporary files in the
			// container's temp directory; smaller ones stay in memory.
			factory.setRepository((File) servletContext.getAttribute(ServletContext.TEMPDIR));

			ServletFileUpload upload = new ServletFileUpload(factory);

			List<FileItem> items = upload.parseRequest(request);

			// These defaults apply when a field is absent. For example, a request with only a file
			// part is sent on with refSer COPLST, refId TRD, objName content_library and
			// documentType Others.
			String captureImage ="false";
			String imgExist ="true";
			String fileName =null;
			String refSer ="COPLST";
			String refId ="TRD";
			String objName ="content_library";
			String documentType ="Others";
			String fileType ="";
			String docLinkOpt ="DOC_CONTENT";
			String fileMetadata ="";
			String docMetaData ="";
			String refDescr ="";
			String expDate ="";
			String cacheOpt ="0"; 

			InputStream fileContent = null;

			// Parts are read in request order, so a later FILE_NAME field or file part overwrites
			// fileName. For example, field FILE_NAME=a.pdf followed by a file part named
			// report.pdf gives report.pdf. Unknown fields are ignored.
			for (FileItem item : items) {
				if (item.isFormField()) {
					String fieldName = item.getFieldName();
					String fieldValue = item.getString();

					if ("CAPTURE_IMAGE".equals(fieldName)) {
						captureImage = fieldValue;
					} else if ("IMG_EXIST".equals(fieldName)) {
						imgExist = fieldValue;
					} else if ("FILE_NAME".equals(fieldName)) {
						fileName = fieldValue;
					} else if ("REF_SER".equals(fieldName)) {
						refSer = fieldValue;
					} else if ("REF_ID".equals(fieldName)) {
						refId = fieldValue;
					} else if ("OBJ_NAME".equals(fieldName)) {
						objName = fieldValue;
					} else if ("DOCUMENT_TYPE".equals(fieldName)) {
						documentType = fieldValue;
					} else if ("FILE_TYPE".equals(fieldName)) {
						fileType = fieldValue;
					} else if ("DOC_LINK_OPT".equals(fieldName)) {
						docLinkOpt = fieldValue;
					} else if ("FILE_METADATA".equals(fieldName)) {
						fileMetadata = fieldValue;
					} else if ("DOC_META_DATA".equals(fieldName)) {
						docMetaData = fieldValue;
					} else if ("REF_DESCR".equals(fieldName)) {
						refDescr = fieldValue;
					} else if ("EXP_DATE".equals(fieldName)) {
						expDate = fieldValue;
					} else if ("CACHE_OPT".equals(fieldName)) {
						cacheOpt = fieldValue;
					}

				} else {
					// getName keeps only the last path element, so "docs/report.pdf" becomes
					// "report.pdf".
					fileName = new File(item.getName()).getName();
					// With several file parts, the earlier stream is closed and only the last file
					// is kept.
					if (fileContent != null)
						fileContent.close();
					fileContent = item.getInputStream();
				}
			}

			File uploadDir = new File(DUMP_DIR);
			// The result of mkdirs is not checked; if the directory is still missing,
			// FileOutputStream throws and the catch returns a 500.
			if (!uploadDir.exists()) {
				uploadDir.mkdirs();
			}

			// Without a file part nothing is written, but the utility is still called, with
			// fileName from the FILE_NAME field or null.
			if (fileContent != null && fileName != null) {
				// keep only the last path element so the file stays inside the dump directory
				File file = new File(DUMP_DIR + new File(fileName).getName());
				// try-with-resources closes both streams even when the copy fails. A file with the
				// same name in DUMP_DIR is overwritten.
				try (InputStream in = fileContent; FileOutputStream out = new FileOutputStream(file)) {
					byte[] bytes = new byte[1024];
					int read;
					while ((read = in.read(bytes)) != -1) {
						// Only `read` bytes are written, so a last, partly filled chunk adds no
						// stray bytes.
						out.write(bytes, 0, read);
					}
				}
			}
			// the parts' temporary files go once the file is saved
			for (FileItem item : items) {
				// This runs after the copy because the input stream reads from this storage.
				item.delete();
			}
			
			String response = null;
			DocumentHandlerServiceUtility documentHandlerServiceUtility = new DocumentHandlerServiceUtility();
			// fileName is passed as it was received, so a FILE_NAME field of "x/y.pdf" is saved as
			// y.pdf but reaches the utility as "x/y.pdf".
			response = documentHandlerServiceUtility.uploadDocument(captureImage,imgExist,fileName,refSer,refId,objName,documentType,fileType,docLinkOpt,fileMetadata,docMetaData,refDescr,expDate,cacheOpt,request,tokenIDfromHeader);
			BaseLogger.log("3", null,null,"response value  :" + response);
			return Response.status(Response.Status.OK).entity(response).build();

		} catch (Exception e) {
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("File upload failed").build();

		}
	}

	/**
	 * REF_COL defaults to an empty string when it is absent.
	 */
	@GET
	@Path("/getDocumentData")
	@Produces("application/json")
	public Response getDocumentData(@QueryParam("OBJ_NAME") String objName, @QueryParam("REF_ID") String refId,
			@QueryParam("REF_COL") @DefaultValue("") String refCol,@Context HttpServletRequest request, @HeaderParam("TOKEN_ID") String tokenIDfromHeader)
			throws BaseException, Exception {
		BaseLogger.log("3", null,null,"getDocumentData Service Called");
		String response = null;
		DocumentHandlerServiceUtility documentHandlerServiceUtility = new DocumentHandlerServiceUtility();
		// The token comes before refCol here, unlike the order of the method's own parameters.
		response = documentHandlerServiceUtility.getDocumentData(objName, refId,tokenIDfromHeader,refCol);
		BaseLogger.log("3", null,null,"getDocumentData response value  :" + response);
		return Response.status(Response.Status.OK).entity(response).build();
	}
}
