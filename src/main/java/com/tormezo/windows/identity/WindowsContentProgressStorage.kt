/*
 * Keeps playback progress for movies and series episodes in one JSON file inside a storage
 * directory, with one record per progress key built by ContentProgressItem.buildProgressKey. Every
 * public read or write runs inside executeWithFileLock, which holds a JVM-wide monitor and an OS
 * lock on a sidecar lock file. Inside it, the method reloads the whole file into a map, changes
 * the map in memory and, for writes, rewrites everything through a temp file and an atomic move.
 * Loading is strict: any bad, missing, negative or duplicate entry fails the whole load with
 * ProgressCorruptedException instead of being skipped. saveProgress settles conflicting writes by
 * their updatedAt timestamp.
 */
package com.tormezo.windows.identity

import com.tormezo.windows.model.ContentProgressItem
import com.tormezo.windows.model.ProgressContentType
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All three files live in the same storage directory, so the move from the temp file to the
 * progress file stays on one file store, as ATOMIC_MOVE needs.
 */
private const val PROGRESS_FILE_NAME = "content_progress.json"
private const val TEMP_FILE_NAME = "content_progress.json.tmp"
/**
 * The lock is taken on this separate file, not the data file, so the data file can be replaced by
 * a move while the lock is held; nothing here deletes the lock file.
 */
private const val LOCK_FILE_NAME = "content_progress.json.lock"

/**
 * Monitor Kotlin estático para assegurar a serialização de chamadas síncronas dentro da VM.
 */
private val jvmProcessLock = Any()

/**
 * Armazenamento persistente local de progresso de Série/Filmes.
 * Garante persistência JSON híbrida com exclusividade de trava de arquivo no sistema operacional Windows.
 */
class WindowsContentProgressStorage(
    private val storageDirectory: File = getDefaultStorageDirectory()
) {

    // These getters build a fresh File on each access from storageDirectory, so every path always
    // follows the directory given to the constructor.
    private val progressFile: File get() = File(storageDirectory, PROGRESS_FILE_NAME)
    private val tempFile: File get() = File(storageDirectory, TEMP_FILE_NAME)
    private val lockFile: File get() = File(storageDirectory, LOCK_FILE_NAME)

    /**
     * Salva ou atualiza o progresso com controle de concorrência e timestamp de atualização.
     */
    fun saveProgress(
        listId: String,
        contentType: ProgressContentType,
        contentId: String,
        episodeId: String? = null,
        positionMs: Long,
        durationMs: Long,
        forceCompleted: Boolean = false,
        updatedAt: Long = System.currentTimeMillis()
    ): ContentProgressItem {
        // Ids are trimmed before validation, so whitespace-only ids are rejected, and a blank
        // episode id becomes null rather than an empty key part.
        val cleanListId = listId.trim()
        val cleanContentId = contentId.trim()
        val cleanEpisodeId = episodeId?.trim()?.takeIf { it.isNotBlank() }

        if (cleanListId.isEmpty()) throw IllegalArgumentException("Identificador 'listId' não pode ser vazio")
        if (cleanContentId.isEmpty()) throw IllegalArgumentException("Identificador 'contentId' não pode ser vazio")
        // Only series require an episode; for other types, any non-blank episode id given is kept
        // and takes part in the key.
        if (contentType == ProgressContentType.SERIES && cleanEpisodeId.isNullOrEmpty()) {
            throw IllegalArgumentException("Identificador 'episodeId' é obrigatório para Séries")
        }

        // The directory must exist before the lock is taken, because the lock file is opened in
        // "rw" mode inside it.
        ensureStorageDirectoryExists()
        val targetKey = ContentProgressItem.buildProgressKey(cleanListId, contentType, cleanContentId, cleanEpisodeId)

        // The whole read-modify-write sits under the lock, so two threads or processes saving at
        // once cannot drop each other's entries from the rewritten file.
        return executeWithFileLock {
            val currentMap = loadExistingProgressInternal().toMutableMap()
            val existingItem = currentMap[targetKey]

            // Lógica de last-write-wins baseada em timestamp e proteção contra regressão
            if (existingItem != null && existingItem.updatedAt > updatedAt) {
                return@executeWithFileLock existingItem // Descarta o commit atrasado
            }

            // Completion is sticky: once a stored item is completed, later saves stay completed
            // even with a smaller position; otherwise the result is whatever
            // ContentProgressItem.isCompleted gives for these values.
            val isAutoCompleted = (existingItem?.completed == true) || 
                ContentProgressItem.isCompleted(positionMs, durationMs, forceCompleted)

            // Valores negativos são limitados a zero
            val safeDuration = maxOf(0L, durationMs)
            // A completed item with a known duration is pinned to its end. For example, durationMs
            // 3600000 with positionMs 3500000 stores 3600000. With duration 0, or a negative
            // duration clamped to 0, the clamped position is kept.
            val finalPositionMs = if (isAutoCompleted && safeDuration > 0L) {
                safeDuration // Força completude matemática absoluta no arquivo
            } else {
                maxOf(0L, positionMs)
            }

            // Idempotência do last-write-wins para o mesmo timestamp
            if (existingItem != null && existingItem.updatedAt == updatedAt) {
                // Se já é concluído, não reverte para incompleto via mesmo timestamp
                if (existingItem.completed && !isAutoCompleted) {
                    return@executeWithFileLock existingItem
                }
                // Se o progresso atual anterior era maior, não sobrescreve para um menor no mesmo tempo
                if (existingItem.positionMs > finalPositionMs && !forceCompleted && !isAutoCompleted) {
                    return@executeWithFileLock existingItem
                }
            }

            val updatedItem = ContentProgressItem(
                listId = cleanListId,
                contentType = contentType,
                contentId = cleanContentId,
                episodeId = cleanEpisodeId,
                positionMs = finalPositionMs,
                durationMs = safeDuration,
                completed = isAutoCompleted,
                updatedAt = updatedAt
            )

            currentMap[updatedItem.progressKey] = updatedItem
            // Every save rewrites the full file from the map values, in the map's iteration order.
            saveProgressAtomicInternal(currentMap.values.toList())
            updatedItem
        }
    }

    // The key is used as given, without trimming, so it must match the stored key exactly.
    fun getProgress(progressKey: String): ContentProgressItem? {
        if (progressKey.isBlank()) return null
        ensureStorageDirectoryExists()
        return executeWithFileLock {
            loadExistingProgressInternal()[progressKey]
        }
    }

    // The list id is trimmed to match the trimmed ids that saves store, and results are ordered
    // newest updatedAt first.
    fun getProgressForList(listId: String): List<ContentProgressItem> {
        val cleanListId = listId.trim()
        if (cleanListId.isBlank()) return emptyList()
        ensureStorageDirectoryExists()
        return executeWithFileLock {
            loadExistingProgressInternal().values
                .filter { it.listId == cleanListId }
                .sortedByDescending { it.updatedAt }
        }
    }

    // Only SERIES entries match, so a movie sharing the same contentId in the same list is
    // excluded; each match is one episode.
    fun getSeriesProgress(listId: String, seriesId: String): List<ContentProgressItem> {
        val cleanListId = listId.trim()
        val cleanSeriesId = seriesId.trim()
        if (cleanListId.isBlank() || cleanSeriesId.isBlank()) return emptyList()
        ensureStorageDirectoryExists()
        return executeWithFileLock {
            loadExistingProgressInternal().values
                .filter {
                    it.listId == cleanListId &&
                    it.contentType == ProgressContentType.SERIES &&
                    it.contentId == cleanSeriesId
                }
                .sortedByDescending { it.updatedAt }
        }
    }

    /**
     * Alterna status de completude de forma manual.
     */
    fun markCompleted(
        listId: String,
        contentType: ProgressContentType,
        contentId: String,
        episodeId: String? = null,
        completed: Boolean
    ): ContentProgressItem {
        val cleanListId = listId.trim()
        val cleanContentId = contentId.trim()
        val cleanEpisodeId = episodeId?.trim()?.takeIf { it.isNotBlank() }

        if (cleanListId.isEmpty()) throw IllegalArgumentException("Identificador 'listId' não pode ser vazio")
        if (cleanContentId.isEmpty()) throw IllegalArgumentException("Identificador 'contentId' não pode ser vazio")
        if (contentType == ProgressContentType.SERIES && cleanEpisodeId.isNullOrEmpty()) {
            throw IllegalArgumentException("Identificador 'episodeId' é obrigatório para Séries")
        }

        val key = ContentProgressItem.buildProgressKey(cleanListId, contentType, cleanContentId, cleanEpisodeId)
        ensureStorageDirectoryExists()

        // Unlike saveProgress, this always writes and stamps the current time, so it wins over any
        // save carrying an older updatedAt that arrives afterwards.
        return executeWithFileLock {
            val currentMap = loadExistingProgressInternal().toMutableMap()
            val existing = currentMap[key]

            // Position rule: completed with durationMs 60000 gives 60000; completed with
            // durationMs 0 keeps the old position; uncompleted always resets to 0, and since
            // completed is then false, the sticky completion in saveProgress no longer applies.
            val item = existing?.copy(
                completed = completed,
                // Concluído com duração conhecida vai ao fim; desmarcado volta ao início
                positionMs = if (completed && existing.durationMs > 0L) existing.durationMs else (if (!completed) 0L else existing.positionMs),
                updatedAt = System.currentTimeMillis()
            ) ?: ContentProgressItem(
                listId = cleanListId,
                contentType = contentType,
                contentId = cleanContentId,
                episodeId = cleanEpisodeId,
                positionMs = 0L,
                durationMs = 0L,
                completed = completed,
                updatedAt = System.currentTimeMillis()
            )

            currentMap[key] = item
            saveProgressAtomicInternal(currentMap.values.toList())
            item
        }
    }

    // The file is rewritten only when at least one entry is removed; with no progress file the map
    // is empty and no progress file is created.
    fun clearProgressForList(listId: String) {
        val cleanListId = listId.trim()
        if (cleanListId.isBlank()) return
        ensureStorageDirectoryExists()
        executeWithFileLock {
            val currentMap = loadExistingProgressInternal().toMutableMap()
            val keysToRemove = currentMap.values
                .filter { it.listId == cleanListId }
                .map { it.progressKey }
            if (keysToRemove.isNotEmpty()) {
                keysToRemove.forEach { currentMap.remove(it) }
                saveProgressAtomicInternal(currentMap.values.toList())
            }
        }
    }

    // ─── Persistência Interna Resiliente ───────────────────────────────────────────

    private fun loadExistingProgressInternal(): Map<String, ContentProgressItem> {
        // A missing file means no progress yet, but an existing empty or whitespace file counts as
        // corruption, so every operation fails until that file is dealt with.
        if (!progressFile.exists()) return emptyMap()

        val content = try {
            progressFile.readText(Charsets.UTF_8)
        } catch (e: Exception) {
            throw ProgressStorageException("Falha ao ler o arquivo de progresso no disco", e)
        }

        if (content.isBlank()) {
            throw ProgressCorruptedException("O arquivo de progresso existe no disco mas está vazio ou em branco")
        }

        return parseAndValidateProgressJson(content)
    }

    private fun parseAndValidateProgressJson(jsonStr: String): Map<String, ContentProgressItem> {
        val rootObj = try {
            JSONObject(jsonStr)
        } catch (e: JSONException) {
            throw ProgressCorruptedException("Formato JSON inválido no arquivo de progresso", e)
        }

        // The root must be a JSON object holding a non-null "progress_entries" array; anything
        // else fails the load.
        if (!rootObj.has("progress_entries") || rootObj.isNull("progress_entries")) {
            throw ProgressCorruptedException("Estrutura do arquivo de progresso ausente do campo 'progress_entries'")
        }

        val entriesArray = try {
            rootObj.getJSONArray("progress_entries")
        } catch (e: JSONException) {
            throw ProgressCorruptedException("Campo 'progress_entries' não é um JSONArray válido", e)
        }

        val result = mutableMapOf<String, ContentProgressItem>()
        // Each element is checked in full; the first failing element aborts the load, so no
        // partial map is ever returned.
        for (i in 0 until entriesArray.length()) {
            if (entriesArray.isNull(i)) {
                throw ProgressCorruptedException("Elemento $i do histórico de progresso está nulo")
            }

            val itemObj = try {
                entriesArray.getJSONObject(i)
            } catch (e: JSONException) {
                throw ProgressCorruptedException("Elemento $i do histórico de progresso não é um JSONObject válido", e)
            }

            val listId = extractStrictString(itemObj, "list_id")
            // The type is uppercased before valueOf, so a lowercase stored name is still accepted;
            // writes always store the enum name.
            val typeStr = extractStrictString(itemObj, "content_type").uppercase()
            val contentId = extractStrictString(itemObj, "content_id")
            val episodeId = extractOptionalStrictString(itemObj, "episode_id")
            val positionMs = extractStrictLong(itemObj, "position_ms")
            val durationMs = extractStrictLong(itemObj, "duration_ms")
            val completed = extractStrictBoolean(itemObj, "completed")
            val updatedAt = extractStrictLong(itemObj, "updated_at")

            val contentType = try {
                ProgressContentType.valueOf(typeStr)
            } catch (e: Exception) {
                throw ProgressCorruptedException("Tipo de conteúdo '$typeStr' inválido no elemento $i do progresso")
            }

            // This repeats the save-time rule so a series entry without an episode is rejected on
            // reading as well.
            if (contentType == ProgressContentType.SERIES && episodeId.isNullOrBlank()) {
                throw ProgressCorruptedException("Campo 'episode_id' ausente no elemento $i de Série")
            }

            val item = ContentProgressItem(
                listId = listId,
                contentType = contentType,
                contentId = contentId,
                episodeId = episodeId,
                positionMs = positionMs,
                durationMs = durationMs,
                completed = completed,
                updatedAt = updatedAt
            )

            // Two elements mapping to the same key are treated as corruption rather than one
            // silently overwriting the other.
            if (result.containsKey(item.progressKey)) {
                throw ProgressCorruptedException("Entrada duplicada encontrada no histórico para a chave '${item.progressKey}'")
            }
            result[item.progressKey] = item
        }

        return result
    }

    // Required strings must be actual JSON strings, not numbers or booleans; they are trimmed, and
    // blank values are rejected.
    private fun extractStrictString(jsonObject: JSONObject, fieldName: String): String {
        if (!jsonObject.has(fieldName) || jsonObject.isNull(fieldName)) {
            throw ProgressCorruptedException("Campo obrigatório '$fieldName' ausente ou nulo")
        }
        val raw = jsonObject.get(fieldName)
        if (raw !is String) {
            throw ProgressCorruptedException("Tipo do campo '$fieldName' inválido (esperado String, recebido ${raw.javaClass.simpleName})")
        }
        val clean = raw.trim()
        if (clean.isBlank()) {
            throw ProgressCorruptedException("Campo obrigatório '$fieldName' não pode ser em branco")
        }
        return clean
    }

    // A missing, null or blank value gives null, but a present non-string value still fails the
    // load.
    private fun extractOptionalStrictString(jsonObject: JSONObject, fieldName: String): String? {
        if (!jsonObject.has(fieldName) || jsonObject.isNull(fieldName)) return null
        val raw = jsonObject.get(fieldName)
        if (raw !is String) {
            throw ProgressCorruptedException("Tipo do campo '$fieldName' inválido (esperado String, recebido ${raw.javaClass.simpleName})")
        }
        val clean = raw.trim()
        return if (clean.isBlank()) null else clean
    }

    private fun extractStrictBoolean(jsonObject: JSONObject, fieldName: String): Boolean {
        if (!jsonObject.has(fieldName) || jsonObject.isNull(fieldName)) {
            throw ProgressCorruptedException("Campo obrigatório '$fieldName' ausente ou nulo")
        }
        val raw = jsonObject.get(fieldName)
        if (raw !is Boolean) {
            throw ProgressCorruptedException("Tipo do campo '$fieldName' inválido (esperado Boolean, recebido ${raw.javaClass.simpleName})")
        }
        return raw
    }

    // org.json yields Int or Long for whole numbers; any other type, such as a fractional number
    // or a quoted number, is rejected.
    private fun extractStrictLong(jsonObject: JSONObject, fieldName: String): Long {
        if (!jsonObject.has(fieldName) || jsonObject.isNull(fieldName)) {
            throw ProgressCorruptedException("Campo obrigatório '$fieldName' ausente ou nulo")
        }
        val raw = jsonObject.get(fieldName)
        val value = when (raw) {
            is Long -> raw
            is Int -> raw.toLong()
            else -> throw ProgressCorruptedException("Tipo do campo '$fieldName' inválido (esperado Long/Int, recebido ${raw.javaClass.simpleName})")
        }
        // Negative values are refused; this matches the zero clamping saveProgress applies to
        // positions and durations.
        if (value < 0L) {
            throw ProgressCorruptedException("Valor do campo '$fieldName' não pode ser negativo (recebido $value)")
        }
        return value
    }

    // ─── Gravação Atômica Blindada ─────────────────────────────────────────────────

    private fun saveProgressAtomicInternal(items: List<ContentProgressItem>) {
        val jsonArray = JSONArray()
        items.forEach { item ->
            val obj = JSONObject().apply {
                put("list_id", item.listId)
                put("content_type", item.contentType.name)
                put("content_id", item.contentId)
                // A missing episode id is written as explicit JSON null, which
                // extractOptionalStrictString reads back as null.
                put("episode_id", item.episodeId ?: JSONObject.NULL)
                put("position_ms", item.positionMs)
                put("duration_ms", item.durationMs)
                put("completed", item.completed)
                put("updated_at", item.updatedAt)
            }
            jsonArray.put(obj)
        }

        val rootObj = JSONObject().apply {
            put("progress_entries", jsonArray)
        }

        // The output uses two-space indentation.
        val jsonString = rootObj.toString(2)

        val outputTemp = tempFile
        try {
            // 1. Grava de modo isolado o arquivo .tmp
            outputTemp.writeText(jsonString, Charsets.UTF_8)
            
            // 2. Reforço de segurança ACL por arquivo
            setRestrictedPermissions(outputTemp)
            
            // 3. Substituição física in-place / atômica
            Files.move(
                outputTemp.toPath(),
                progressFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            
            // 4. Reforça ACL permanente no destino de produção
            setRestrictedPermissions(progressFile)
        } catch (e: ProgressStorageException) {
            throw e
        } catch (e: Exception) {
            // Se a gravação atômica falhar por colisão ou I/O, limpa o lixo de .tmp deste ciclo
            if (outputTemp.exists()) {
                runCatching { outputTemp.delete() }
            }
            throw ProgressStorageException("Falha de gravação atômica do arquivo de progresso", e)
        }
    }

    // Permissions are applied only when this call creates the directory. The exists() recheck
    // after a failed mkdirs covers the directory having been created by someone else in between.
    private fun ensureStorageDirectoryExists() {
        if (!storageDirectory.exists()) {
            val created = storageDirectory.mkdirs()
            if (!created && !storageDirectory.exists()) {
                throw ProgressStorageException("Não foi possível criar o diretório de armazenamento de progresso")
            }
            setRestrictedPermissions(storageDirectory)
        }
    }

    /**
     * Emprega políticas de segurança avançadas NTFS (AclEntry) no Windows ou set POSIX no Linux/macOS.
     */
    private fun setRestrictedPermissions(file: File) {
        // On ACL file systems, the file's whole ACL is replaced by one ALLOW entry for the file's
        // owner, so other existing entries are removed.
        val filePath = file.toPath()
        try {
            val fileStore = Files.getFileStore(filePath)
            // Both an ACL view and "acl" support are needed for the ACL path; otherwise POSIX
            // owner-only read, write and execute is used, and execute also lets the owner traverse
            // the directory.
            val aclView = Files.getFileAttributeView(filePath, AclFileAttributeView::class.java)

            if (aclView != null && fileStore.supportsFileAttributeView("acl")) {
                // Windows NTFS
                val currentUser = Files.getOwner(filePath)
                val aclEntry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(currentUser)
                    .setPermissions(
                        setOf(
                            AclEntryPermission.READ_DATA,
                            AclEntryPermission.WRITE_DATA,
                            AclEntryPermission.APPEND_DATA,
                            AclEntryPermission.READ_NAMED_ATTRS,
                            AclEntryPermission.WRITE_NAMED_ATTRS,
                            AclEntryPermission.EXECUTE,
                            AclEntryPermission.DELETE,
                            AclEntryPermission.READ_ATTRIBUTES,
                            AclEntryPermission.WRITE_ATTRIBUTES,
                            AclEntryPermission.READ_ACL,
                            AclEntryPermission.WRITE_ACL,
                            AclEntryPermission.SYNCHRONIZE
                        )
                    )
                    .build()
                aclView.acl = listOf(aclEntry)
            } else if (fileStore.supportsFileAttributeView("posix")) {
                // Linux / macOS
                val perms = setOf(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.OWNER_EXECUTE
                )
                Files.setPosixFilePermissions(filePath, perms)
            }
        } catch (e: Exception) {
            // Silenciosa para não interromper o fluxo principal caso falhe o enrijecimento de ACL em partições alternativas
        }
    }

    /**
     * Monitor híbrido OS-level (thread-safe) e Cross-Process (file locking)
     */
    private fun <T> executeWithFileLock(block: () -> T): T {
        // The JVM monitor is taken first because FileChannel.lock throws
        // OverlappingFileLockException when the same JVM already holds an overlapping lock. Being
        // top-level, the monitor is shared by all instances, even ones with different directories.
        // channel.lock blocks until other processes release their locks, and both the lock and the
        // file are released when the use blocks close.
        return synchronized(jvmProcessLock) {
            RandomAccessFile(lockFile, "rw").use { raf ->
                val channel = raf.channel
                channel.lock().use {
                    block()
                }
            }
        }
    }

    companion object {
        /**
         * The default directory is the one WindowsIdentityStorage uses.
         */
        fun getDefaultStorageDirectory(): File = WindowsIdentityStorage.getDefaultStorageDirectory()
    }
}
