# Seeds Redmine for TaskManagerRedmineJobTest (bin/rails runner <this file> <PTT port> <API key>), repeatable:
# the REST API on, issues assignable to groups, the admin's API key, the app's issue custom fields, users and
# group as the app logs in (127.0.0.1_<port>@alice, bob), and its project host_127001_port_<port> made anew (the ones
# of earlier runs go) with their memberships and four issues (one with a child, one with a journal and an attachment).
# Prints the issue ids as JSON.
port, key = ARGV
ActiveRecord::Base.connection.raw_connection.busy_timeout(10000) # the server may be reading
Setting.rest_api_enabled = '1'
Setting.issue_group_assignment = '1'
admin = User.find_by(login: 'admin')
admin.api_key
Token.where(user_id: admin.id, action: 'api').update_all(value: key)
%w(grut_in_progress_from GPS grut_signature_name).each do |name|
  IssueCustomField.find_by(name: name) ||
    IssueCustomField.create!(name: name, field_format: 'string', is_for_all: true, visible: true, trackers: Tracker.all)
end
users = %w(alice bob).map do |name|
  User.find_by(login: "127.0.0.1_#{port}@#{name}") || User.create!(firstname: name.capitalize, lastname: 'Field',
    mail: "#{name}.#{port}@example.org", password: SecureRandom.hex(12)) { |u| u.login = "127.0.0.1_#{port}@#{name}" }
end
team = Group.find_by(lastname: 'Team A') || Group.create!(lastname: 'Team A')
team.users << (users - team.users)
Project.where(name: 'Night shift').destroy_all # earlier runs' projects: the group's memberships there would be alice's too
project = Project.create!(name: 'Night shift', identifier: "host_127001_port_#{port}", trackers: Tracker.all)
[[users[0], 'Developer'], [users[1], 'Manager'], [team, 'Developer']].each do |principal, role|
  Member.create!(project: project, principal: principal, roles: [Role.find_by(name: role)])
end
issue = lambda do |subject, assignee, parent = nil|
  Issue.create!(project: project, tracker: Tracker.find_by(name: 'Support'), author: users[1], assigned_to: assignee,
    subject: subject, description: subject, priority: IssuePriority.default || IssuePriority.first, parent_issue_id: parent)
end
gate = issue.call('Check the gate', users[0])
lamp = issue.call('Replace the lamp', team)
buy = issue.call('Buy a lamp', team, lamp.id)
store = issue.call('Check the store', users[0])
gate.reload.init_journal(users[1], 'north gate does not close')
gate.save!
Attachment.create!(container: gate, file: 'the gate plan', filename: 'gate-plan.txt', author: users[1])
puts({gate: gate.id, lamp: lamp.id, buy: buy.id, store: store.id}.to_json)
