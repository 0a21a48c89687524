// Stands in for the maker's web server: relationships between accounts, invitations, friends and the search of friends' synced recipes.
package stubserver;

import com.teltevio.commons.friends.FoundFriend;
import com.teltevio.commons.friends.FoundFriendResponse;
import com.teltevio.commons.friends.Friend;
import com.teltevio.commons.friends.FriendListResponse;
import com.teltevio.commons.friends.FriendsInitResponseData;
import com.teltevio.commons.friends.FriendsInvitationsList;
import com.teltevio.commons.friends.FriendsRecipeQueryResult;
import com.teltevio.commons.friends.Relationship;
import com.teltevio.commons.friends.RelationshipStatus;
import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.items.RecipeContent;
import com.teltevio.commons.items.RecipeForList;
import com.teltevio.commons.items.RecipeParagraph;
import com.teltevio.commons.items.RecipeSortFields;
import com.teltevio.commons.items.rest.BooleanResult;
import com.teltevio.commons.items.rest.InviteFriendResponse;
import com.teltevio.commons.items.rest.PendingInvitationsCountResponse;
import com.teltevio.commons.items.syncv2.DownloadedRecipeBodyWithPics;
import com.teltevio.commons.utils.EmailValidator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

class Friends {
    static final int PAGE_SIZE = 50;

    private static class Relation {
        final UUID _id = UUID.randomUUID();
        final StubServer.Account _inviter, _invitee;
        RelationshipStatus _status = RelationshipStatus.PENDING;

        Relation(StubServer.Account inviter, StubServer.Account invitee) {
            _inviter = inviter;
            _invitee = invitee;
        }

        StubServer.Account other(StubServer.Account me) {
            return me == _inviter ? _invitee : _inviter;
        }

        boolean links(StubServer.Account a, StubServer.Account b) {
            return (_inviter == a && _invitee == b) || (_inviter == b && _invitee == a);
        }
    }

    private final StubServer _server;
    private final List<Relation> _relations = new ArrayList<>();

    Friends(StubServer server) {
        _server = server;
    }

    void addRoutes(Map<String, StubServer.Handler> routes) {
        routes.put("/swebapi/get_relations_init_data", req -> new FriendsInitResponseData(friends(req._account),
                invitations(req._account), search(req._account, -1, null, null, RecipeSortFields.Title, 0)));
        routes.put("/swebapi/fb/find_friend_by_email", this::findByEmail);
        routes.put("/swebapi/fb/send_relationship_invitation", this::invite);
        routes.put("/swebapi/get_all_invitations", req -> invitations(req._account));
        routes.put("/swebapi/fb/cancel_pending_invitation", req -> {
            _relations.remove(pending(req, true));
            return new BooleanResult(true);
        });
        routes.put("/swebapi/accept_received_invitation", req -> {
            pending(req, false)._status = RelationshipStatus.ACCEPTED;
            return new FriendListResponse(friends(req._account));
        });
        routes.put("/swebapi/decline_received_invitation", req -> {
            pending(req, false)._status = RelationshipStatus.REJECTED;
            return new BooleanResult(true);
        });
        routes.put("/swebapi/fb/remove_friend", req -> {
            StubServer.Account friend = _server.findAccount(Integer.parseInt(req.param("friendId")));
            if (!_relations.removeIf(r -> r._status == RelationshipStatus.ACCEPTED && r.links(req._account, friend)))
                throw new StubServer.HttpError(404, "not a friend");
            return new FriendListResponse(friends(req._account));
        });
        routes.put("/swebapi/get_pending_invitations_count", req -> {
            FriendsInvitationsList invitations = invitations(req._account);
            return new PendingInvitationsCountResponse(invitations.getPendingInvitationsReceivedCount(),
                    invitations.getPendingInvitationsSentCount());
        });
        routes.put("/swebapi/search_relations_recipes", req -> search(req._account, Integer.parseInt(req.param("idFriend", "-1")),
                req.param("folderPath", null), req.param("keywords", null), sortField(Integer.parseInt(req.param("sort", "1"))),
                Integer.parseInt(req.param("fromNdx", "0"))));
    }

    private static RecipeSortFields sortField(int val) {
        for (RecipeSortFields field : RecipeSortFields.values())
            if (field.getVal() == val)
                return field;
        return RecipeSortFields.Title;
    }

    private static String name(StubServer.Account account) {
        return account._publicName == null || account._publicName.isBlank() ? account._email : account._publicName;
    }

    private Object findByEmail(StubServer.Req req) {
        String email = req.param("email").trim();
        if (!EmailValidator.validateEmail(email))
            throw new StubServer.HttpError(400, "invalid e-mail");
        StubServer.Account found = _server.findAccount(email);
        if (found == req._account)
            return new FoundFriendResponse(true, null);
        return new FoundFriendResponse(false, found == null ? null : new FoundFriend(found._id, name(found), found._email));
    }

    private Object invite(StubServer.Req req) {
        StubServer.Account friend = _server.findAccount(Integer.parseInt(req.param("friendId")));
        boolean allowed = friend != null && friend != req._account && _relations.stream()
                .noneMatch(r -> r.links(req._account, friend) && r._status != RelationshipStatus.REJECTED);
        if (allowed) {
            _relations.removeIf(r -> r.links(req._account, friend));
            _relations.add(new Relation(req._account, friend));
        }
        return new InviteFriendResponse(allowed, invitations(req._account));
    }

    private Relation pending(StubServer.Req req, boolean sent) {
        UUID id = UUID.fromString(req.param("relationId"));
        for (Relation relation : _relations)
            if (relation._id.equals(id) && relation._status == RelationshipStatus.PENDING
                    && (sent ? relation._inviter : relation._invitee) == req._account)
                return relation;
        throw new StubServer.HttpError(404, "no such pending invitation");
    }

    private FriendsInvitationsList invitations(StubServer.Account me) {
        List<Relationship> sent = new ArrayList<>(), received = new ArrayList<>();
        for (Relation r : _relations) {
            Relationship relationship = new Relationship(r._id, r.other(me)._id, name(r.other(me)), r.other(me)._email, r._status);
            if (r._inviter == me && r._status != RelationshipStatus.ACCEPTED)
                sent.add(relationship);
            else if (r._invitee == me && r._status == RelationshipStatus.PENDING)
                received.add(relationship);
        }
        return new FriendsInvitationsList(sent, received);
    }

    private List<StubServer.Account> friendAccounts(StubServer.Account me) {
        return _relations.stream().filter(r -> r._status == RelationshipStatus.ACCEPTED && (r._inviter == me || r._invitee == me))
                .map(r -> r.other(me)).collect(Collectors.toList());
    }

    private List<Friend> friends(StubServer.Account me) {
        List<Friend> friends = new ArrayList<>();
        for (StubServer.Account account : friendAccounts(me)) {
            SyncStore store = account._store;
            List<Folder> folders = new ArrayList<>();
            for (Folder f : store.folders())
                folders.add(new Folder(store.serverId(f.getEntityId()),
                        f.getEntityIdParent() == null ? -1 : store.serverId(f.getEntityIdParent()), f.getTitle(), f.getEntityId()));
            friends.add(new Friend(account._id, name(account), folders));
        }
        return friends;
    }

    private FriendsRecipeQueryResult search(StubServer.Account me, int idFriend, String folderPath, String keywords,
                                            RecipeSortFields sort, int fromNdx) {
        String normalized = keywords == null ? "" : WebRecipes.normalize(keywords);
        String[] words = normalized.isEmpty() ? new String[0] : normalized.split(" ");
        Map<RecipeForList, Integer> scores = new HashMap<>();
        Map<RecipeForList, Long> dates = new HashMap<>();
        for (StubServer.Account friend : friendAccounts(me)) {
            if (idFriend != -1 && friend._id != idFriend)
                continue;
            Set<UUID> folders = folderPath == null ? null : folderAndDescendants(friend._store, folderPath);
            for (DownloadedRecipeBodyWithPics body : friend._store.recipeBodies()) {
                Recipe recipe = body._recipe;
                if (folders != null && !folders.contains(recipe.getIdEntityFolder()))
                    continue;
                int score = WebRecipes.score(" " + WebRecipes.normalize(text(recipe)), words);
                if (score < 0)
                    continue;
                RecipeForList item = new RecipeForList();
                item.setId(friend._store.serverId(recipe.getEntityId()));
                item.setIdFolder(recipe.getIdEntityFolder() == null ? -1 : friend._store.serverId(recipe.getIdEntityFolder()));
                item.setTitle(recipe.getTitle());
                item.setIdMainPicture(recipe.getIdMainPicture());
                item.setRating(recipe.getRating());
                item.setFavorite(recipe.isFavorite());
                item.setHasBeenTried(recipe.getHasBeenTried());
                scores.put(item, score);
                dates.put(item, recipe.getCreationDate() == null ? 0 : recipe.getCreationDate().getTime());
            }
        }
        Comparator<RecipeForList> byTitle = Comparator.comparing(r -> r.getTitle() == null ? "" : r.getTitle(), String.CASE_INSENSITIVE_ORDER);
        Comparator<RecipeForList> order = switch (sort) {
            case Relevance -> Comparator.comparing((RecipeForList r) -> -scores.get(r)).thenComparing(byTitle);
            case CreationDate -> Comparator.comparing((RecipeForList r) -> -dates.get(r)).thenComparing(byTitle);
            case Rating -> Comparator.comparing((RecipeForList r) -> -r.getRating()).thenComparing(byTitle);
            default -> byTitle;
        };
        List<RecipeForList> found = scores.keySet().stream().sorted(order).collect(Collectors.toList());
        int from = Math.max(0, Math.min(fromNdx, found.size()));
        return new FriendsRecipeQueryResult(from, found.size(), new ArrayList<>(found.subList(from, Math.min(found.size(), from + PAGE_SIZE))));
    }

    private static String text(Recipe recipe) {
        StringBuilder text = new StringBuilder().append(recipe.getTitle()).append(" ").append(recipe.getPresentation() == null ? "" : recipe.getPresentation());
        RecipeContent content = recipe.getRecipeContent();
        for (List<RecipeParagraph> paragraphs : List.of(content.getIngredientList().getAllAsFlatList(),
                content.getInstructionsList().getAllAsFlatList()))
            for (RecipeParagraph paragraph : paragraphs)
                text.append(' ').append(paragraph.getText());
        return text.toString();
    }

    private static Set<UUID> folderAndDescendants(SyncStore store, String folderPath) {
        int folderId = Integer.parseInt(folderPath.substring(folderPath.lastIndexOf('/') + 1));
        Set<UUID> folders = new HashSet<>();
        for (boolean added = true; added; ) {
            added = false;
            for (Folder f : store.folders())
                if ((store.serverId(f.getEntityId()) == folderId || folders.contains(f.getEntityIdParent())) && folders.add(f.getEntityId()))
                    added = true;
        }
        return folders;
    }
}
